package com.ralneza.retaildemoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void boot() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println(app.getString(0x7f0b0027) + " model=" + PropertyReader.getProperty("ro.product.model") + " dev=" + PropertyReader.getProperty("ro.product.device"));
        PropertyReader.setProperty("ro.boot.fac", "1");
        System.out.println("fac=" + PropertyReader.getProperty("ro.boot.fac"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        System.out.println("started " + i);
        assertNotNull(i);
    }
}
