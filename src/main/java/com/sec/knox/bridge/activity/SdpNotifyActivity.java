/*
 * Reads the title and message extras from the starting intent, logs them, and shows them in an
 * alert dialog whose single OK button only dismisses it. Every way of closing the dialog finishes
 * the activity. onDestroy dismisses a dialog that is still showing so its window does not outlive
 * the activity.
 */
package com.sec.knox.bridge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.sec.knox.bridge.util.Log;

/**
 * Shows the SDP notice that SdpNotifyReceiver hands on, its "title" and "msg" extras, in a dialog;
 * dismissing the dialog finishes the activity.
 */
public class SdpNotifyActivity extends Activity {
    private String TAG = "SdpNotifyActivity";
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String msg = getIntent().getStringExtra("msg");
        Log.d(TAG, "onCreate title = [" + title + "] msg = [" + msg + "]");

        // Wrapping the activity in a ContextThemeWrapper gives the dialog the light device-default
        // theme, whatever theme the activity itself has.
        mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        mDialog.show();
    }

    @Override
    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
