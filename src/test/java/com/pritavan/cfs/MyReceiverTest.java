/*
 * Checks MyReceiver both through broadcasts received by a running scan screen and by a direct
 * call, using Robolectric's ConnectivityManager and toast shadows. The first test removes the
 * active network, so every broadcast there should warn.
 */
package com.pritavan.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachScanScreenWarnsWhenTheConnectionIsLost() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : java.util.List.of(Scanning.class, Seuic_MainActivity.class)) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen).setup();
            // Resetting after setup drops any toast shown while the screen opened, so the count of
            // one comes from the broadcast alone.
            ShadowToast.reset();
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Broadcasts are delivered on the main looper, so it is idled before the toast is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Internet Connection Lost", ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
            opened.pause();
        }
    }

    @Test
    public void noWarningWhileConnected() {
        // Robolectric's ConnectivityManager starts with a connected active network, so this direct
        // call should show no toast.
        new MyReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(ShadowToast.getLatestToast());
    }
}
