/*
 * Gives every test a fresh application and helpers to set the phone's state: provisioning, device
 * owner, and a location permission together with a system feature. It also writes files that are
 * removed after the test, and drives the main looper. Each helper that posts work relies on the
 * caller to idle the looper, and broadcast does this itself. Subclasses read start requests
 * through nextService and the log through countLogs.
 */
package com.ralneza.retaildemoapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The phone's part in the tests: its settings, device owner, files, and the looper's clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    /**
     * Directory that the preload looks in for attract-loop videos and rdx.cfg.
     */
    static final String RDX = "/data/misc/rdx/";
    /**
     * The single file that both the preload copy and the server download write.
     */
    static final String VIDEO = "/storage/emulated/0/obb/retail_demo.mp4";
    static final String RESET = "com.android.server.retaildemo.ACTION_RESET_DEMO";
    protected Application app;
    /**
     * Files made through write, deleted after each test so that a later test cannot match them.
     */
    private final List<File> written = new ArrayList<>();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // The app's AsyncTasks run where they are started, so a test sees their effects in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeWrittenFiles() {
        for (File file : written) {
            file.delete();
        }
        written.clear();
        // VIDEO is written by the app rather than by write, so it has to be deleted by name.
        new File(VIDEO).delete();
    }

    /**
     * The value is 1 when set up and 0 when not, and several flows read it and wait for it.
     */
    void provisioned(int value) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, value);
    }

    void deviceOwner() {
        ComponentName admin = new ComponentName(app, "com.ralneza.retaildemoapp.deviceowner.DeviceOwnerReceiver");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    void dataCollectPhone() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.fihtdc.DataCollect", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Parent directories are created first, so a nested path such as RDX plus a file name works on
     * the first call.
     */
    File write(String path, String content) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        written.add(file);
        return file;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Idling after sending delivers the broadcast and runs whatever the receiver posted to the
     * main thread.
     */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Takes the next queued service intent off the queue, or null, so each call consumes one
     * start.
     */
    Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs only tasks already due; the clock does not move.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock, running delayed messages that fall due within the time given.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts log entries of the tag whose message contains the text as a substring, so "event=4604
     * value=1" would also match a value of 10.
     */
    static int countLogs(String tag, String text) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }
}
