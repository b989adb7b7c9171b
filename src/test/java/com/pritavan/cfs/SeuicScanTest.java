/*
 * Runs Seuic_MainActivity against LookupServer. Ids longer than 24 digits are trimmed, one
 * matching seal opens MainActivity by itself, F12 scans again after an empty scan, and a reader
 * failure before the scan leaves the button ready.
 */
package com.pritavan.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.seuic.uhf.UHFService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeuicScanTest extends ScanTestBase {

    @Test
    public void longIdsKeepTheirLast24AndTheOnlySealOpensByItself() {
        // Both ids end in T3: posted once after trimming, they match exactly one seal.
        scan(Seuic_MainActivity.class, 1, "ABCD" + T3, "0000" + T3);

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("CFS-1003", preference.getStr("SealNo"));
        assertEquals(T3, preference.getStr("TID"));
    }

    @Test
    public void noTagAlertsNoTidFoundAndF12ScansAgain() {
        Seuic_MainActivity screen = scan(Seuic_MainActivity.class, 0);
        assertEquals("No TID Found", alertMessage());

        inRange(Seuic_MainActivity.class, T1);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_F12, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12)));
        runTasks();
        assertEquals("CFS-1001", preference.getStr("SealNo"));
    }

    @Test
    public void readerErrorBeforeTheScanLetsTheButtonScanAgain() {
        preference.setInt("ScanFor", 0);
        Seuic_MainActivity screen = Robolectric.buildActivity(Seuic_MainActivity.class).setup().get();
        // The reader is replaced after setup but before runTasks, so the work still queued runs
        // against a reader whose setParameters throws.
        screen.mDevice = new UHFService() {
            @Override
            public synchronized boolean setParameters(int parameter, int value) {
                throw new IllegalStateException("reader busy");
            }
        };
        runTasks();
        // The button shows the inventory label again, so the failure does not leave the screen in
        // its scanning state.
        assertEquals(screen.getString(R.string.btInventory), text(screen, R.id.BtInventory));
    }
}
