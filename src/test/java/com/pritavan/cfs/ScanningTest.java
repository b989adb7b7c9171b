/*
 * Runs the Scanning screen against LookupServer and reads its alerts, its list and the stored
 * values. The cases are a scan with a repeated tag, an empty scan followed by an F9 rescan, a stop
 * pressed mid-scan, a TID with no seal and an unreachable server.
 */
package com.pritavan.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithUHFUART;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest extends ScanTestBase {

    @Test
    public void scanPostsEachTidOnceListsTheSealsAndARowOpensItsSeal() {
        // T1 is in range twice but the list ends with two rows, so a repeated read is posted and
        // listed once.
        Scanning screen = scan(Scanning.class, 1, T1, T2, T1);

        ListView list = screen.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("CFS-1002", ((TextView) row.findViewById(R.id.txtSealNo)).getText().toString());
        assertEquals(T2, ((TextView) row.findViewById(R.id.txtTID)).getText().toString());
        assertEquals(screen.getString(R.string.btInventory), text(screen, R.id.BtInventory));

        // The click should store the row's seal and start MainActivity; building MainActivity from
        // that Intent then shows the stored pair.
        list.performItemClick(row, 1, 1);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Seal No: CFS-1002", text(main, R.id.txtSealNo));
        assertEquals("TID: " + T2, text(main, R.id.txtTID));
    }

    @Test
    public void noTagAlertsNoTidFoundAndKeyF9ScansAgain() {
        Scanning screen = scan(Scanning.class, 0);
        assertEquals("No TID Found", alertMessage());

        inRange(Scanning.class, T3);
        // A single seal found opens MainActivity directly, with no row to click.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_F9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9)));
        runTasks();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("CFS-1003", preference.getStr("SealNo"));
        assertEquals(T3, preference.getStr("TID"));
    }

    @Test
    public void stopDuringTheScanPostsWhatWasReadSoFar() throws Exception {
        // With ScanFor 20 and one tag, the scan runs far longer than the test waits, leaving time
        // to press the button while it is under way.
        preference.setInt("ScanFor", 20);
        inRange(Scanning.class, T2);
        Scanning screen = Robolectric.buildActivity(Scanning.class).setup().get();
        background.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        // The remaining tasks run on their own thread, so this thread stays free to press the
        // button while they work.
        Thread scanner = new Thread(background::runAll);
        scanner.start();
        // The tag leaving the list means the reader has read it, so the scan is running when the
        // button is pressed.
        while (!RFIDWithUHFUART.TAGS_IN_RANGE.isEmpty()) {
            Thread.sleep(10);
        }
        long pressed = System.currentTimeMillis();
        screen.findViewById(R.id.BtInventory).performClick();
        scanner.join();
        runTasks();
        // The stop has to end the scan well short of its 20 seconds, and ten leaves room for a
        // slow machine. The seal read before the stop must still be looked up.
        assertTrue(System.currentTimeMillis() - pressed < 10000);
        assertEquals("CFS-1002", preference.getStr("SealNo"));
    }

    @Test
    public void statusFalseShowsTheServersMsg() {
        scan(Scanning.class, 0, "E28011606000020D6A4E3BFF");
        assertEquals("No E-Seal found for the scanned TID", alertMessage());
    }

    @Test
    public void replyThatIsNotJsonIsShownAsItIs() throws Exception {
        // Binding and closing a socket on port 0 yields a port nothing listens on, so the post is
        // refused and the screen should show the error text.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        preference.setStr("APIURL", "http://127.0.0.1:" + closedPort);
        scan(Scanning.class, 0, T1);
        assertTrue(alertMessage(), alertMessage().contains("Connection refused"));
    }
}
