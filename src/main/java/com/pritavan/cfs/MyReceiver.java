/*
 * Looks up the active network on every connectivity broadcast and shows a short toast when there
 * is none or it is not connected. A connected network shows nothing, so only a loss is reported,
 * once for each broadcast that finds it.
 */
package com.pritavan.cfs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Registered by the scan screens for CONNECTIVITY_ACTION: tells the user when no network is
 * connected any more.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            Toast.makeText(context, "Internet Connection Lost", Toast.LENGTH_SHORT).show();
        }
    }
}
