/*
 * Tests how the preload service chooses one video from RDX and copies it to VIDEO, and what the
 * preload screen does afterwards. Each video file holds its own name as content, so reading VIDEO
 * shows which file was chosen. preload always goes through the locale-change broadcast, so the
 * service runs from the same intent the receiver builds. The AsyncTask executor can be replaced
 * per call, which lets a test stop the copy before it runs and then release it.
 */
package com.ralneza.retaildemoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ralneza.retaildemoapp.deviceowner.main.RetailDemoPreloadActivity;
import com.ralneza.retaildemoapp.deviceowner.main.RetailDemoPreloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The video preload (RetailDemoPreloadService) and the preload screen (RetailDemoPreloadActivity). */
public class PreloadTest extends PhoneTestBase {
    /** Runs the preload service from the intent the app starts it with, and returns what was copied. */
    private String preload() throws Exception {
        // Running tasks inline means the copy has finished before preload reads VIDEO.
        return preload(Runnable::run);
    }

    /**
     * Returns null when nothing was copied, so a leftover VIDEO from an earlier call would hide a
     * missing copy, which is why tests delete it between calls.
     */
    private String preload(Executor worker) throws Exception {
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Set after the broadcast, this executor governs the copy task started by the service; it
        // replaces PhoneTestBase's inline executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Robolectric.buildService(RetailDemoPreloadService.class, nextService()).create().startCommand(0, 1);
        idle();
        return new File(VIDEO).exists() ? read(VIDEO) : null;
    }

    private void videos(String... names) throws Exception {
        // Clears the last set of videos and VIDEO, so each call leaves only the files named.
        removeWrittenFiles();
        for (String name : names) write(RDX + name, name);
    }

    @Test
    public void preloadCopiesBestMatchAndOpensPreloadScreenOnlyBeforeProvisioning() throws Exception {
        // The en-US file must beat the bare-language file, the default file and the file of
        // another model.
        videos("robolectric_Attract_Loop_20200101.mp4", "robolectric_Attract_Loop_en_20200101.mp4",
                "robolectric_Attract_Loop_en-US_20200101.mp4", "other_Attract_Loop_en-US_20200101.mp4");
        List<Runnable> worker = new ArrayList<>();
        // The queued task has not run yet, so there is no copy and no screen.
        assertNull(preload(worker::add));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Running the queued task and then idling delivers its main-thread result: the copy, the
        // toast and the preload screen.
        worker.get(0).run();
        idle();
        assertEquals("robolectric_Attract_Loop_en-US_20200101.mp4", read(VIDEO));
        assertEquals(app.getString(R.string.rdx_precached_file), ShadowToast.getTextOfLatestToast());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RetailDemoPreloadActivity.class.getName(), screen.getComponent().getClassName());

        // Once provisioned, the copy still happens but no screen starts.
        provisioned(1);
        new File(VIDEO).delete();
        assertEquals("robolectric_Attract_Loop_en-US_20200101.mp4", preload());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void matchingPrefersLanguageThenDefaultBezelAndScript() throws Exception {
        // With the default en-US locale, en beats the file without a language, while fr does not
        // match, so the default file is chosen.
        videos("robolectric_Attract_Loop_20200101.mp4", "robolectric_Attract_Loop_en_20200101.mp4");
        assertEquals("robolectric_Attract_Loop_en_20200101.mp4", preload());
        videos("robolectric_Attract_Loop_20200101.mp4", "robolectric_Attract_Loop_fr_20200101.mp4");
        assertEquals("robolectric_Attract_Loop_20200101.mp4", preload());

        videos("robolectric_Attract_Loop_en-US_20200101.mp4", "robolectric_Attract_Loop_en-US_bezel_20200101.mp4");
        // The notch feature alone still picks the non-bezel file, and only notch_full_bezel=1
        // picks the _bezel file.
        shadowOf(app.getPackageManager()).setSystemFeature("cust.display.notch", true);
        assertEquals("robolectric_Attract_Loop_en-US_20200101.mp4", preload());
        Settings.System.putInt(app.getContentResolver(), "notch_full_bezel", 1);
        new File(VIDEO).delete();
        assertEquals("robolectric_Attract_Loop_en-US_bezel_20200101.mp4", preload());

        Settings.System.putInt(app.getContentResolver(), "notch_full_bezel", 0);
        // A zh-Hant-TW locale prefers the zh-Hant file over the bare zh one.
        RuntimeEnvironment.setQualifiers("b+zh+Hant+TW");
        videos("robolectric_Attract_Loop_zh_20200101.mp4", "robolectric_Attract_Loop_zh-Hant_20200101.mp4");
        assertEquals("robolectric_Attract_Loop_zh-Hant_20200101.mp4", preload());

        // No file for this model gives no copy and exactly one log of No matching file.
        videos("other_Attract_Loop_zh-Hant_20200101.mp4");
        assertNull(preload());
        assertEquals(1, countLogs("RetailDemoPreloadService", "No matching file"));
    }

    /**
     * The date at the end of the name works as a version: an obb copy dated 20200103 or 20200102
     * blocks copying 20200102, while one dated 20200101 lets it through.
     */
    @Test
    public void sameOrNewerVersionInObbBlocksTheCopy() throws Exception {
        videos("robolectric_Attract_Loop_en-US_20200102.mp4");
        write("/storage/emulated/0/obb/robolectric_Attract_Loop_en-US_20200103.mp4", "newer");
        assertNull(preload());
        new File("/storage/emulated/0/obb/robolectric_Attract_Loop_en-US_20200103.mp4").delete();
        write("/storage/emulated/0/obb/robolectric_Attract_Loop_en-US_20200102.mp4", "same");
        assertNull(preload());
        new File("/storage/emulated/0/obb/robolectric_Attract_Loop_en-US_20200102.mp4").delete();
        write("/storage/emulated/0/obb/robolectric_Attract_Loop_en-US_20200101.mp4", "older");
        assertEquals("robolectric_Attract_Loop_en-US_20200102.mp4", preload());
    }

    /** Starts the preload screen from the intent the preload service starts it with. */
    private RetailDemoPreloadActivity preloadScreen() throws Exception {
        // Must run before provisioning, because only then does the service start the screen.
        preload();
        Intent screen = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(RetailDemoPreloadActivity.class, screen).setup().get();
    }

    @Test
    public void preloadScreenStartsDemoServiceAndShowsAlertUntilOk() throws Exception {
        // rdx_enable=1 in rdx.cfg lets the screen start the demo service with the reset extra and
        // show the alert, and the activity finishes only after OK is pressed.
        write(RDX + "rdx.cfg", "rdx_enable=1\n");
        RetailDemoPreloadActivity activity = preloadScreen();
        Intent demo = nextService();
        assertEquals("deviceowner.testservice", demo.getAction());
        assertTrue(demo.getBooleanExtra(RESET, false));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.retail_demo_alert_message), shadowOf(alert).getMessage());
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preloadScreenFinishesWithoutAlertInFactoryModeOrWithoutDemoEnabled() throws Exception {
        write(RDX + "rdx.cfg", "rdx_enable=1\n");
        // In factory mode the screen still starts the demo service but finishes at once without
        // the alert.
        PropertyReader.setProperty("ro.boot.fac", "1");
        assertTrue(preloadScreen().isFinishing());
        assertEquals("deviceowner.testservice", nextService().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With rdx_enable=0, or with no rdx.cfg, the screen finishes and starts no service at all.
        write(RDX + "rdx.cfg", "rdx_enable=0\n");
        assertTrue(preloadScreen().isFinishing());
        new File(RDX + "rdx.cfg").delete();
        assertTrue(preloadScreen().isFinishing());
        assertNull(nextService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
