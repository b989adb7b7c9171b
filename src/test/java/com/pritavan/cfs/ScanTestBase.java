/*
 * Sets up each scan screen test in a fixed order: AsyncTask work goes to a paused executor, both
 * readers' tag lists are emptied, a LookupServer starts on a free loopback port and APIURL is
 * pointed at it. The server is stopped after the test. scan then fills the matching reader's list,
 * opens the screen and runs queued work until none is left.
 */
package com.pritavan.cfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.rscja.deviceapi.RFIDWithUHFUART;
import com.seuic.uhf.UHFService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import station.LookupServer;

/**
 * Runs a scan screen as the user opens it, its tasks on a paused executor, against the lookup
 * server stand-in loaded with stubs/station/seals.txt.
 */
abstract class ScanTestBase {
    static final String T1 = "E28011606000020D6A4E3B01";
    static final String T2 = "E28011606000020D6A4E3B02";
    static final String T3 = "E28011606000020D6A4E3B03";

    final PausedExecutorService background = new PausedExecutorService();
    LookupServer lookup;
    Preference preference;

    @Before
    public void startLookup() throws IOException {
        // Overriding the executor must come before any screen is built, so that no task runs
        // before the test chooses to run it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The tag lists are static, so without clearing them, tags left by an earlier test would
        // be read again.
        RFIDWithUHFUART.TAGS_IN_RANGE.clear();
        UHFService.TAGS_IN_RANGE.clear();
        // Port 0 lets the system pick a free port, which port() reads back for APIURL.
        lookup = LookupServer.start(0, Paths.get("stubs/station/seals.txt"));
        preference = new Preference(RuntimeEnvironment.getApplication());
        preference.setStr("APIURL", "http://127.0.0.1:" + lookup.port() + "/MobileApp");
        preference.setStr("Brand", "test");
    }

    @After
    public void stopLookup() {
        lookup.stop();
    }

    /** Opens the screen with these tags in front of its reader and lets its scan and lookup run. */
    <T extends Activity> T scan(Class<T> screen, int scanFor, String... tags) {
        preference.setInt("ScanFor", scanFor);
        inRange(screen, tags);
        T activity = Robolectric.buildActivity(screen).setup().get();
        runTasks();
        return activity;
    }

    static void inRange(Class<?> screen, String... tags) {
        (screen == Scanning.class ? RFIDWithUHFUART.TAGS_IN_RANGE : UHFService.TAGS_IN_RANGE).addAll(Arrays.asList(tags));
    }

    /**
     * Work done on the main looper can queue more background tasks, so the loop repeats until one
     * pass leaves nothing queued.
     */
    void runTasks() {
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
