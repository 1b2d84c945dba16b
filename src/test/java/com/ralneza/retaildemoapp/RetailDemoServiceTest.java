/*
 * Runs RetailDemoService, the demo's main service, against a phone set up as provisioned, with the
 * app as device owner, under the system uid. Each test starts the service through start, which
 * creates one instance and then sends it start commands, and checks the result through settings,
 * shared preferences, log lines counted by countLogs, windows, and the shadows of the system
 * services. The service keeps its session state in static fields, so demoPhone resets them before
 * every test; otherwise counts left by an earlier test would shift the number of sessions and
 * reports.
 */
package com.ralneza.retaildemoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralneza.retaildemoapp.deviceowner.DownloadServerController;
import com.ralneza.retaildemoapp.deviceowner.main.RetailDemoService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The demo service and what it drives, on a provisioned phone with the app as device owner. */
public class RetailDemoServiceTest extends PhoneTestBase {
    /**
     * Created by the first start, or directly by a test, and reused by every later start, so all
     * commands reach one service.
     */
    private ServiceController<RetailDemoService> service;
    private ComponentName launcher;

    @Before
    public void demoPhone() {
        provisioned(1);
        deviceOwner();
        dataCollectPhone();
        ShadowProcess.setUid(1000);
        // Clears the service's static session counters, start time and reported-location flag,
        // which would otherwise carry over from earlier tests.
        ReflectionHelpers.setStaticField(RetailDemoService.class, "sessionCount", 0);
        ReflectionHelpers.setStaticField(RetailDemoService.class, "backupSessionCount", 0);
        ReflectionHelpers.setStaticField(RetailDemoService.class, "sessionStartTime", 0L);
        ReflectionHelpers.setStaticField(RetailDemoService.class, "locationReported", false);
        launcher = ComponentName.unflattenFromString(app.getString(R.string.default_demo_launcher_component));
    }

    private RetailDemoService start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(RetailDemoService.class, intent).create();
        }
        // Each command reuses the one created service; idling 200 ms afterwards runs the messages
        // it posts with short delays.
        service.withIntent(intent).startCommand(0, 1);
        idleFor(200);
        return service.get();
    }

    /** Boots as the phone does: the boot broadcast's receiver starts the service. */
    private RetailDemoService boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first intent is the preload service, which boot always starts first, so it is
        // discarded.
        nextService();
        // The second intent is the demo service, with the reset and boot-completed extras.
        return start(nextService());
    }

    /**
     * Builds the same action and package that the receivers use, with one boolean extra set to
     * true, which selects what the command does.
     */
    private Intent demoIntent(String extra) {
        return new Intent("deviceowner.testservice").setPackage(app.getPackageName()).putExtra(extra, true);
    }

    private RetailDemoService reset() {
        return start(demoIntent(RESET));
    }

    private static int sessions() {
        // Each new session logs startNewSession once, so the count is the number of sessions
        // started.
        return countLogs("RetailDemoService", "startNewSession");
    }

    private int launcherState() {
        return app.getPackageManager().getComponentEnabledSetting(launcher);
    }

    private void disableLauncher() {
        app.getPackageManager().setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private List<View> windows() {
        // Views the service added through WindowManager; the hint overlay is index 0 when it is
        // shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The app times touches by the wall clock, which the looper's clock does not move. */
    private static void sessionStartedMillisAgo(long millis) {
        // A touch on the hint only stops the player once the session start is far enough in the
        // past; the 6000 ms used by the tests is enough, while a touch right after a reset is not.
        ReflectionHelpers.setStaticField(RetailDemoService.class, "sessionStartTime", System.currentTimeMillis() - millis);
    }

    private void touchHint() {
        // A single ACTION_DOWN at (10, 10) is the touch the hint window reacts to.
        windows().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private UserManager users() {
        return app.getSystemService(UserManager.class);
    }

    private boolean hasUser(int id) {
        return users().getUsers().stream().anyMatch(user -> user.id == id);
    }

    private int systemInt(String name) {
        // Gives -1 for an unset setting, so tests can tell an unset value from 0.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private int volume(int stream) {
        return app.getSystemService(AudioManager.class).getStreamVolume(stream);
    }

    private LocationManager location() {
        return app.getSystemService(LocationManager.class);
    }

    @Test
    public void bootFlowPreparesThePhoneAndRunsASession() {
        // A demo user, id 10, exists before boot, so the test can check that the boot flow removes
        // it.
        shadowOf(users()).addUser(10, "demo", ShadowUserManager.FLAG_DEMO);
        RetailDemoService demo = boot();

        assertFalse(hasUser(10));
        for (String restriction : new String[] {UserManager.DISALLOW_SET_USER_ICON, UserManager.DISALLOW_ADD_USER,
                UserManager.DISALLOW_REMOVE_USER, UserManager.DISALLOW_SAFE_BOOT}) {
            assertTrue(restriction, users().hasUserRestriction(restriction));
            // Each restriction is logged once, which shows that the boot flow applies it a single
            // time.
            assertEquals(1, countLogs("DeviceOwnerControl", "setUserRestriction(true," + restriction + ")"));
        }
        assertEquals(1, countLogs("DeviceOwnerControl", "pkg:com.ralneza.retaildemoapp"));
        // The boot flow saves the current brightness, volume and locale, which stopDemo later
        // restores.
        assertTrue(prefs("default_brightness").contains("brightness"));
        assertTrue(prefs("default_volume").contains("media_volume"));
        assertEquals("en", prefs("default_locale").getString("language", null));
        Notification notification = shadowOf(demo).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.hint_text2), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, windows().size());
        // Boot registers exactly one GPS listener, which location reporting relies on.
        assertEquals(1, shadowOf(location()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, sessions());
        assertEquals(1, prefs("retail_demo_pref").getInt("demo_session_count", 0));
        assertEquals(1, countLogs("DataCollect", "kind=event type=0 event=4601"));
        assertEquals(1, countLogs("DataCollect", "kind=begin type=0 event=4603"));
        assertEquals(1, countLogs("DataCollect", "kind=event type=0 event=4604 value=1"));
    }

    @Test
    public void newSessionResetsThePhoneForTheDemoOnce() throws Exception {
        // The 60000 timeout is in place when the service is created and is changed to 15000
        // afterwards, so the 60000 read back after reset shows the value captured at create being
        // restored.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        File photo = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/a.jpg", "x");
        File picture = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/b.png", "x");
        service = Robolectric.buildService(RetailDemoService.class).create();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.System.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        disableLauncher();
        // A single reset must enable the launcher, force manual brightness at 255, mute ring and
        // media, turn accessibility off and rotation on, set demo mode, delete the DCIM and
        // Pictures files, keep the phone provisioned and disable one named component.
        reset();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, volume(AudioManager.STREAM_RING));
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, systemInt("accessibility_enabled"));
        assertEquals(1, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "device_demo_mode", 0));
        assertFalse(photo.exists() || picture.exists());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0));
        assertEquals(60000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName("com.nbc.apptwins", "com.nbc.apptwins.AppTwinsActivity")));
        assertEquals(1, prefs("retail_demo_pref").getInt("demo_session_count", 0));

        // A second reset while the video is playing is refused with one log line, so the session
        // count stays 1.
        broadcast(new Intent(RESET));
        assertEquals(1, countLogs("RetailDemoService", "Video currently playing!"));
        assertEquals(1, sessions());
    }

    /** The phone's language setting, which the app updates through LocalePicker. */
    @Implements(className = "com.android.internal.app.LocalePicker", isInAndroidSdk = false)
    public static class ShadowLocalePicker {
        /**
         * Records the last locale passed to updateLocale, so a test can read the phone's language.
         */
        static Locale deviceLocale;

        @Implementation
        protected static void updateLocale(Locale locale) {
            deviceLocale = locale;
        }
    }

    @Test
    @Config(shadows = ShadowLocalePicker.class)
    public void newSessionRestoresTheSavedLanguage() {
        // The session count starts at 1 and a saved fr/FR locale is present, and the reset must
        // pass Locale.FRANCE to updateLocale.
        ReflectionHelpers.setStaticField(RetailDemoService.class, "sessionCount", 1);
        prefs("default_locale").edit().putString("language", "fr").putString("country", "FR").commit();
        reset();
        assertEquals(Locale.FRANCE, ShadowLocalePicker.deviceLocale);
    }

    @Test
    public void touchOnHintStopsThePlayerAndStartsASession90SecondsLater() {
        reset();
        // A touch straight after the reset leaves the launcher enabled, so the player keeps
        // running.
        touchHint();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());

        sessionStartedMillisAgo(6000);
        // Once the session is old enough, a touch disables the launcher and schedules the next
        // session exactly 90 s later: at 89 s there is still one session, and at 90 s there are
        // two.
        touchHint();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        idleFor(89000);
        assertEquals(1, sessions());
        idleFor(1000);
        assertEquals(2, sessions());
    }

    @Test
    public void stopSessionCancelsTheSessionATouchScheduled() {
        reset();
        sessionStartedMillisAgo(6000);
        touchHint();
        // The stop-session broadcast drops the session the touch scheduled, so after the full 90 s
        // only the first session exists.
        broadcast(new Intent("com.ralneza.retaildemoapp.ACTION_STOP_SESSION"));
        idleFor(90000);
        assertEquals(1, sessions());
    }

    @Test
    public void screenOffHidesHintAndShowsItAgainWithWakeLock() {
        reset();
        // Screen off removes the hint window; 2500 ms later it is back, and a wake lock is held.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(windows().isEmpty());
        idleFor(2500);
        assertEquals(1, windows().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void shutdownEnablesTheDemoLauncher() {
        reset();
        disableLauncher();
        // Shutdown re-enables the demo launcher that the test disabled.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
    }

    @Test
    public void stopDemoRestoresThePhoneAndStopsTheService() {
        RetailDemoService demo = boot();
        // These saved values stand in for what the boot flow captured, so the stop command must
        // restore exactly 120, 5 and 4.
        prefs("default_brightness").edit().putInt("brightness", 120).commit();
        prefs("default_volume").edit().putInt("media_volume", 5).putInt("ring_volume", 4).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        start(demoIntent("com.android.server.retaildemo.ACTION_STOP_DEMO"));

        assertEquals(120, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volume(AudioManager.STREAM_RING));
        // The timeout goes to 30000 even though 60000 was set just before, so stopping writes a
        // fixed value.
        assertEquals(30000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(location()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Stopping also removes the hint window and the GPS listener, and the service stops
        // itself.
        assertTrue(shadowOf(demo).isStoppedBySelf());
    }

    @Test
    public void userSwitchReleasesWakeLockOnSystemUserAndPostsNotificationOnOthers() {
        boot();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        shadowOf(users()).addUser(10, "demo", ShadowUserManager.FLAG_DEMO);
        // A switch to user 0 releases the wake lock that boot took and removes the demo user.
        broadcast(new Intent("android.intent.action.USER_SWITCHED").putExtra("android.intent.extra.user_handle", 0));
        assertFalse(wakeLock.isHeld());
        assertFalse(hasUser(10));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        // A switch while not the system user posts notification 1978 instead.
        shadowOf(users()).setIsSystemUser(false);
        broadcast(new Intent("android.intent.action.USER_SWITCHED").putExtra("android.intent.extra.user_handle", 10));
        assertNotNull(shadowOf(notifications).getNotification(1978));
    }

    @Test
    public void bootFlowWaitsForProvisioning() {
        provisioned(0);
        // Created unprovisioned, the service does not start the boot flow; setting
        // DEVICE_PROVISIONED to 1 afterwards starts it within 200 ms with one session, so the
        // service watches that setting.
        service = Robolectric.buildService(RetailDemoService.class).create();
        idle();
        assertEquals(0, countLogs("RetailDemoService", "MSG_START_BOOTCOMPLETE"));
        provisioned(1);
        idleFor(200);
        assertEquals(1, countLogs("RetailDemoService", "MSG_START_BOOTCOMPLETE"));
        assertEquals(1, sessions());
    }

    private void install(String packageName, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // publicSourceDir is what the session uses to sort packages: a path under /data/app counts
        // as downloaded, and a path under /system/app does not.
        info.applicationInfo.publicSourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void sessionUninstallsDownloadedAppsAndClearsOthersButIgnoredOnes() {
        // The downloaded game is uninstalled, the system notes app has its data cleared, and a
        // com.google package is left alone even though it sits under /data/app.
        install("com.shop.game", "/data/app/com.shop.game-1/base.apk");
        install("com.shop.notes", "/system/app/Notes/Notes.apk");
        install("com.google.android.maps", "/data/app/com.google.android.maps-1/base.apk");
        reset();

        PackageManager pm = app.getPackageManager();
        assertNotNull(shadowOf(pm.getPackageInstaller()).getLastUninstalledStatusReceiver("com.shop.game"));
        assertEquals(0, countLogs("ResetAPKData", "Cleaning application user data for: com.shop.game"));
        assertEquals(1, countLogs("ResetAPKData", "Cleaning application user data for: com.shop.notes"));
        assertNull(shadowOf(pm.getPackageInstaller()).getLastUninstalledStatusReceiver("com.google.android.maps"));
        assertEquals(0, countLogs("ResetAPKData", "Cleaning application user data for: com.google"));
    }

    @Test
    public void fourthSessionInFactoryModePerformsFactoryOperations() throws Exception {
        PropertyReader.setProperty("ro.boot.fac", "1");
        PowerManager power = app.getSystemService(PowerManager.class);
        // Disabling the launcher before each reset puts the phone back in the state a reset
        // expects; as newSessionResetsThePhoneForTheDemoOnce shows, a reset with the launcher
        // still enabled starts no session.
        for (int session = 1; session <= 4; session++) {
            assertEquals(0, shadowOf(power).getTimesRebooted());
            disableLauncher();
            reset();
        }
        assertEquals(4, sessions());
        // Only the fourth session in factory mode reboots the phone, unprovisions it, enables the
        // two factory pages, writes "1" to fac/boot_flag and leaves the verity mode enforcing.
        assertEquals(1, shadowOf(power).getTimesRebooted());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, -1));
        for (String page : new String[] {"FirstPageHandler", "FactoryPage"}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                    new ComponentName("com.ralneza.factorywizard", "com.fihtdc.factorybarcode." + page)));
        }
        assertEquals("1", PropertyReader.getProperty("ro.boot.fac"));
        assertEquals("1", read(Environment.getExternalStorageDirectory() + "/fac/boot_flag"));
        assertEquals("enforcing", PropertyReader.getProperty("ro.boot.veritymode"));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall time and elapsed time are both set, so the fix carries current timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationIsSavedAndReportedOnce() {
        boot();
        shadowOf(location()).simulateLocation(at(1.5, 2.5));
        idle();
        // The first fix is saved as "lat,lon" and reported once through event 4601.
        assertEquals("1.5,2.5", prefs("retail_demo_pref").getString("last_location", null));
        assertEquals(1, countLogs("DataCollect", "event=4601 value=1.5,2.5"));

        // A later fix still updates the saved location, but locationReported keeps it from being
        // reported again.
        idleFor(60000);
        shadowOf(location()).simulateLocation(at(3, 4));
        idle();
        assertEquals("3.0,4.0", prefs("retail_demo_pref").getString("last_location", null));
        assertEquals(0, countLogs("DataCollect", "event=4601 value=3.0,4.0"));
    }

    /** Runs a download and returns the last progress and the result, once the result has come. */
    private int[] download(boolean useFullBezel) throws Exception {
        // got[0] holds the last progress, starting at -1, and got[1] holds the result, with
        // MIN_VALUE meaning not yet received.
        int[] got = {-1, Integer.MIN_VALUE};
        new DownloadServerController(app, useFullBezel, new DownloadServerController.DownloadCallback() {
            @Override public void onProgress(int progress) {
                got[0] = progress;
            }

            @Override public void onComplete(int result, String message) {
                got[1] = result;
            }
        }).startDownloadVideo();
        // Callbacks arrive only when the main looper is idled, so this polls every 10 ms for up to
        // about 5 s of real time until the download thread's result has been posted.
        for (int wait = 0; wait < 500 && got[1] == Integer.MIN_VALUE; wait++) {
            Thread.sleep(10);
            idle();
        }
        return got;
    }

    @Test
    public void serverDownloadWritesTheVideoAndReportsTheResult() throws Exception {
        byte[] video = "attract loop video".getBytes();
        // Port 0 lets the system choose a free port, which the property then names.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/robolectric_Attract_Loop.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        server.start();
        try {
            // Before the property is set there is no server, so the result is the nonzero code for
            // a missing server.
            assertNotEquals(0, download(false)[1]);
            // The server address has no trailing slash, so the controller adds one before the file
            // name.
            PropertyReader.setProperty("persist.sys.rdx.server", "http://127.0.0.1:" + server.getAddress().getPort());
            int[] got = download(false);
            assertEquals(100, got[0]);
            assertEquals(0, got[1]);
            assertEquals("attract loop video", read(VIDEO));
            // The server only serves the non-bezel name, so the bezel request gets an HTTP error
            // status, which becomes a nonzero result.
            assertNotEquals(0, download(true)[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sessionCountIsReportedOnceADayAndRestartsAfterADay() {
        reset();
        SharedPreferences pref = prefs("retail_demo_pref");
        assertTrue(pref.getLong("last_count_update_time", 0) > 0);
        assertEquals(1, countLogs("DataCollect", "event=4604 value=1"));

        // The last report was only an hour ago, so the count rises from 2 to 3 without a report.
        pref.edit().putInt("demo_session_count", 2).putLong("last_count_update_time", System.currentTimeMillis() - 3600000).commit();
        disableLauncher();
        reset();
        assertEquals(3, pref.getInt("demo_session_count", 0));
        assertEquals(0, countLogs("DataCollect", "event=4604 value=3"));

        // 25 hours is past the one-day window, so the reset reports the count of 6, clears the
        // stored count to 0 and moves the timestamp forward.
        long dayAgo = System.currentTimeMillis() - 25 * 3600000L;
        pref.edit().putInt("demo_session_count", 5).putLong("last_count_update_time", dayAgo).commit();
        disableLauncher();
        reset();
        assertEquals(0, pref.getInt("demo_session_count", -1));
        assertEquals(1, countLogs("DataCollect", "event=4604 value=6"));
        assertTrue(pref.getLong("last_count_update_time", 0) > dayAgo);
    }

    @Test
    public void startCommandIgnoresNullIntentAndActsOnlyOnResetBeforeProvisioning() {
        // While unprovisioned, a boot-completed command posts no MSG_ work, and a null intent
        // returns START_NOT_STICKY; only the reset extra still starts a session.
        provisioned(0);
        RetailDemoService demo = start(demoIntent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Service.START_NOT_STICKY, demo.onStartCommand(null, 0, 2));
        idle();
        assertEquals(0, countLogs("RetailDemoService", "MSG_"));
        reset();
        assertEquals(1, sessions());
    }
}
