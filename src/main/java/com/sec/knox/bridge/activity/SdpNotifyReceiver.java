/*
 * Turns an SDP notify-user broadcast into a SdpNotifyActivity launch, passing its "title" and
 * "msg" extras through unchanged.
 */
package com.sec.knox.bridge.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SdpNotifyReceiver extends BroadcastReceiver {
    private String TAG = "SdpNotifyActivity";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.sec.sdp.SDP_NOTIFY_USER".equals(action)) {
            String title = intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            Intent i = new Intent(context.getApplicationContext(), SdpNotifyActivity.class);
            // A receiver context has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to
            // start the activity from here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("title", title);
            i.putExtra("msg", msg);
            context.startActivity(i);
        }
    }
}
