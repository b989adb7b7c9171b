/*
 * Clicks FirstScreen's buttons and sends the back key to both scan screens under Robolectric. Each
 * time it checks which activity was started by taking the next Intent the application recorded.
 */
package com.pritavan.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void scanOpensTheScreenForTheBrandInHandAndSettingsOpensSettings() {
        FirstScreen home = Robolectric.buildActivity(FirstScreen.class).setup().get();

        // One FirstScreen serves both brands because ShadowBuild changes Build.BRAND and the
        // screen reads it at click time.
        ShadowBuild.setBrand("Seuic");
        home.findViewById(R.id.btnScan).performClick();
        assertEquals(Seuic_MainActivity.class.getName(), started());

        ShadowBuild.setBrand("Chainway");
        home.findViewById(R.id.btnScan).performClick();
        assertEquals(Scanning.class.getName(), started());

        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.class.getName(), started());
    }

    @Test
    public void backOnEitherScanScreenOpensHomeAndFinishes() {
        // started() removes each Intent it reads, so every pass checks only what that screen
        // started.
        for (Class<? extends Activity> screenClass : java.util.List.of(Scanning.class, Seuic_MainActivity.class)) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(FirstScreen.class.getName(), started());
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Returns the oldest start not yet checked; if nothing was started the Intent is null and this
     * throws NullPointerException.
     */
    private static String started() {
        return ScanTestBase.nextStarted().getComponent().getClassName();
    }
}
