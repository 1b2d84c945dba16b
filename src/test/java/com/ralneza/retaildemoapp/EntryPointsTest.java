/*
 * Sends each broadcast the app reacts to and checks which service intents come out, in order,
 * through nextService. The uid, device owner state, provisioning and the ro.boot.fac property
 * decide the result. Each test starts from PhoneTestBase's fresh application.
 */
package com.ralneza.retaildemoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralneza.retaildemoapp.datacollect.DataCollectHelper;
import com.ralneza.retaildemoapp.deviceowner.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The broadcasts that start the app: boot, locale change, provisioning and the low-frequency report. */
public class EntryPointsTest extends PhoneTestBase {

    /**
     * Without device owner, only the preload service starts; once the app is device owner, the
     * same boot also starts the demo service, with both the reset extra and the boot-completed
     * extra set.
     */
    @Test
    public void bootAsSystemUidStartsPreloadAndDemoServiceOnlyAsDeviceOwner() {
        ShadowProcess.setUid(1000);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("deviceowner.preloadservice", nextService().getAction());
        // A null here proves that the demo service was not queued after the preload service.
        assertNull(nextService());

        deviceOwner();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("deviceowner.preloadservice", nextService().getAction());
        Intent demo = nextService();
        assertEquals("deviceowner.testservice", demo.getAction());
        assertEquals(app.getPackageName(), demo.getPackage());
        assertTrue(demo.getBooleanExtra(RESET, false));
        assertTrue(demo.getBooleanExtra(Intent.ACTION_BOOT_COMPLETED, false));
    }

    /**
     * Under an app uid (10000 or above), boot still preloads, but it posts notification 1978 whose
     * tap sends the reset action, and it enables the default demo launcher component.
     */
    @Test
    public void bootAsOtherUidOnPrimaryUserPostsResetNotificationAndEnablesLauncher() {
        ShadowProcess.setUid(10123);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("deviceowner.preloadservice", nextService().getAction());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1978);
        assertEquals(app.getString(0x7f0b0027), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RESET, shadowOf(notification.contentIntent).getSavedIntent().getAction());
        ComponentName launcher = ComponentName.unflattenFromString(app.getString(R.string.default_demo_launcher_component));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }

    @Test
    public void localeChangeStartsPreload() {
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("deviceowner.preloadservice", nextService().getAction());
    }

    /**
     * The receiver reacts to the provisioning-complete broadcast only when ro.boot.fac marks
     * factory mode.
     */
    @Test
    public void provisioningCompleteStartsPreloadOnlyInFactoryMode() {
        Intent complete = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(new ComponentName(app, "com.ralneza.retaildemoapp.deviceowner.DeviceOwnerReceiver"));
        broadcast(complete);
        assertNull(nextService());

        PropertyReader.setProperty("ro.boot.fac", "1");
        broadcast(complete);
        assertEquals("deviceowner.preloadservice", nextService().getAction());
    }

    /**
     * An event sent earlier is kept and goes out when the low-frequency broadcast arrives, logged
     * once with its event number and value.
     */
    @Test
    public void lowFrequencyBroadcastSendsKeptEventsWithAppKey46() {
        dataCollectPhone();
        DataCollectHelper.sendEvent(app, 4604, "7");
        broadcast(new Intent("com.fihtdc.DataCollect.LOW_FREQUENCY"));
        assertEquals(1, countLogs("DataCollect", "send appKey=46 kind=event type=0 event=4604 value=7"));
    }

    /**
     * Factory mode is off while the property is unset or "0", and on for "1" and also for "yes",
     * so the check is not a strict "1".
     */
    @Test
    public void factoryModeFollowsRoBootFac() {
        assertFalse(DeviceUtils.isFactoryMode());
        PropertyReader.setProperty("ro.boot.fac", "0");
        assertEquals("0", PropertyReader.getProperty("ro.boot.fac"));
        assertFalse(DeviceUtils.isFactoryMode());
        PropertyReader.setProperty("ro.boot.fac", "1");
        assertTrue(DeviceUtils.isFactoryMode());
        PropertyReader.setProperty("ro.boot.fac", "yes");
        assertTrue(DeviceUtils.isFactoryMode());
    }
}
