/*
 * Drives the whole app from one boot broadcast: the phone is first set up as provisioned, with the
 * app as device owner and running under the system uid, and then the test plays the system's part.
 * It starts every service and activity the app asks for, repeating until a pass asks for nothing
 * new, over five simulated seconds. The services map keeps one instance per class across passes,
 * so a later start reaches the instance already created, as it would on the phone.
 */
package com.ralneza.retaildemoapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start, not a test: boots the app in its host as a phone does after factory provisioning.
 * Run it with `mvn -q test -Dtest=DemoPhoneBoot`; the app's log goes to standard output.
 * Attract-loop videos are read from /data/misc/rdx/ as the phone's user put them there.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoPhoneBoot {
    /**
     * Maps a service class name to its controller, so that repeated starts of a service reuse one
     * created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void boot() throws Exception {
        // Sends the app's log output to standard output, so a run can be watched.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // This is the same phone state that PhoneTestBase sets up in provisioned, deviceOwner and
        // dataCollectPhone.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        ComponentName admin = new ComponentName(app, "com.ralneza.retaildemoapp.deviceowner.DeviceOwnerReceiver");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        // Uid 1000 is the Android system uid, which the boot receiver checks before it starts the
        // demo service.
        ShadowProcess.setUid(1000);
        shadowOf(app.getPackageManager()).setSystemFeature("com.fihtdc.DataCollect", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Each pass lets one simulated second go by. The short real sleep gives the app's own
        // threads, such as a download, time to post their results before the next idle.
        for (int second = 0; second < 5; second++) {
            // The empty body is intended, because runStarted does all the work and returns false
            // only when a pass found nothing queued.
            while (runStarted(app)) {
                // the system starts what the app asked for, until nothing new is asked
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200); // lets the app's background tasks finish
        }
        // Runs whatever the last sleep let the app's threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true if at least one service or activity was started, which tells the caller to run
     * another pass, because starting one component may queue more.
     */
    private boolean runStarted(Application app) throws Exception {
        // Idling first delivers pending broadcasts and messages, which is where the start requests
        // come from.
        shadowOf(Looper.getMainLooper()).idle();
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // An intent that no component in the manifest handles is dropped, as the system would
            // drop it.
            if (info == null) continue;
            String name = info.serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // The start id is the number of services known so far, which grows as new classes are
            // seen.
            service.withIntent(intent).startCommand(0, services.size());
            ran = true;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) continue;
            // setup runs the activity through create, start and resume, so it can itself queue new
            // services.
            Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            ran = true;
        }
        return ran;
    }
}
