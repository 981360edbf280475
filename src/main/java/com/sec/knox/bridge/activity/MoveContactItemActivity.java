/*
 * Short-lived activity that forwards a contact move request, given as contact ids in its extras,
 * between the personal user and a container. It picks a direction from the current user and the
 * optional "moveToDstCId" extra. For a move into a container, when lock checking is on and the
 * destination is locked, the request goes to the MoveToHandler service, which waits for an unlock.
 * Otherwise the extras are broadcast as an exchangeData request to ExchangeDataReceiver. Every
 * path ends in finish(), so the activity never stays on screen.
 */
package com.sec.knox.bridge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.sec.knox.bridge.util.Log;

public class MoveContactItemActivity extends Activity {
    private String TAG = "MoveContactItemActivity";
    /**
     * Dismissed and released in onDestroy if it is showing.
     */
    private AlertDialog mDstKnoxSelectionDialog;

    private String mAction;
    private Bundle mInputBundle;
    private long[] mContact_ids;
    private int mMoveToSrcCId;
    private int mMoveToDstCId;
    /**
     * Read from the launching intent; used here only in log output.
     */
    private boolean mLaunchAfterLockCheck = false;
    private PersonaManager mPersonaManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Intent intent = getIntent();
        mInputBundle = intent.getExtras();

        // Direct reads from the extras bundle assume the launching intent carries extras.
        mAction = mInputBundle.getString("action");
        mContact_ids = mInputBundle.getLongArray("contact_ids");
        mLaunchAfterLockCheck = intent.getBooleanExtra("launchAfterLockCheck", false);
        // -1 means no destination was supplied, which sends onCreate down the normal path.
        mMoveToDstCId = intent.getIntExtra("moveToDstCId", -1);
        mPersonaManager = (PersonaManager) getSystemService("persona");

        // With no contact ids there is nothing to move, so the activity closes at once.
        if (mContact_ids == null || mContact_ids.length == 0) {
            Log.d(TAG, "MoveTo Contact failed, no contact ids received" + mMoveToDstCId);
            finish();
        } else {
            Log.d(TAG, "onCreate() action = " + mAction + "/" + Binder.getCallingUid() + "; mLaunchAfterLockCheck = "
                    + mLaunchAfterLockCheck + "; mMoveToDstCId = " + mMoveToDstCId);

            // container ids start at 100
            if (mMoveToDstCId >= 100 && (UserHandle.myUserId() == UserHandle
                    .getUserId(UserHandle.USER_OWNER))) {
                Log.d(TAG, "Move to Contact after unlock");
                // Reached when an explicit container destination (id 100 or above) is given and
                // this code runs as the owner, so the move is personal to container.
                moveToContact(true);
            } else {
                // This is normal case
                Log.d(TAG, "Normal case");
                mMoveToSrcCId = UserHandle.myUserId();
                // Running inside a container means the destination becomes the owner user, and no
                // lock check applies to that direction.
                if (mMoveToSrcCId != UserHandle.getUserId(UserHandle.USER_OWNER)) {
                    Log.d(TAG, "Move to Personal mode");
                    // Move from Knox to Personal
                    mMoveToDstCId = UserHandle.getUserId(UserHandle.USER_OWNER);
                    Log.d(TAG, "Move to Personal mMoveToSrcCId = " + mMoveToSrcCId + "; mMoveToDstCId = "
                            + mMoveToDstCId);
                    moveToContact(false);
                } else {
                    Log.d(TAG, "Move to KNOX");
                    // Running as the owner without a container destination, the move still goes
                    // toward a container, using whatever destination id was received, possibly -1.
                    moveToContact(true);
                }
            }
        }
    }

    private boolean checkLockState() {
        // The state string is built only for the log line below.
        String state = mPersonaManager.getStateManager(mMoveToDstCId).getState().toString();
        Log.d(TAG, "Persona state = [" + state + "]");
        // A locked destination cannot take data yet, so the request is handed to MoveToHandler,
        // which shows the keyguard and replays the move after unlock.
        if (mPersonaManager.getStateManager(mMoveToDstCId).inState(PersonaState.LOCKED)) {
            Log.d(TAG, "Persona is locked while moving contact to KNOX");
            Intent intent = new Intent("action.sec.knox.moveto");
            intent.setClassName("com.samsung.knox.rcp.components", "com.sec.knox.bridge.handlers.MoveToHandler");
            intent.putExtra("actions", "movetoContact");
            // The service gets the original extras plus the destination id, which it needs for
            // registering its observer and for the later broadcast.
            intent.putExtras(mInputBundle);
            intent.putExtra("moveToDstCId", mMoveToDstCId);
            startService(intent);
            finish();
            // Returning true tells moveToContact to skip its own broadcast, because the service
            // now owns the request.
            return true;
        } else {
            Log.d(TAG, "Persona isn't locked");
            return false;
        }
    }

    private void moveToContact(boolean fromPersonalToKnox) {
        Log.d(TAG, "moveToContact() action = " + mAction + "/" + Binder.getCallingUid() + "; mLaunchAfterLockCheck = "
                + mLaunchAfterLockCheck + "; mMoveToDstCId = " + mMoveToDstCId);

        // The persona info is read only to log whether SDP is enabled; it does not affect the
        // move.
        PersonaInfo info = mPersonaManager.getPersonaInfo(mMoveToDstCId);
        if (info != null) {
            boolean isSdpEnabled = info.sdpEnabled;
            Log.d(TAG, "sdpEnabled = " + isSdpEnabled);
        } else {
            Log.d(TAG, "PersonaInfo is null");
        }

        // The lock check runs only for personal-to-container moves and only when
        // MoveToKnoxActivity enables it.
        if (MoveToKnoxActivity.isUseLockStateCheck && fromPersonalToKnox && checkLockState()) {
            return;
        }

        try {
            Intent intentExchangeData = new Intent("action.com.sec.knox.container.exchangeData");
            intentExchangeData.putExtras(mInputBundle);
            intentExchangeData.putExtra("moveToDstCId", mMoveToDstCId);
            // The same extras and flags are sent by MoveToHandler after an unlock, so both routes
            // reach ExchangeDataReceiver with matching input.
            intentExchangeData.putExtra("launchFromPersonaManager", false);
            intentExchangeData.setClassName("com.samsung.knox.rcp.components",
                    "com.sec.knox.bridge.operations.ExchangeDataReceiver");
            sendBroadcast(intentExchangeData);
            finish();
        } catch (Exception e) {
            Log.d(TAG, "exception has occured while broadcasting");
            e.printStackTrace();
            // The activity closes even when the broadcast fails, so no empty activity is left
            // behind.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // A dialog still showing when the activity is destroyed is dismissed before its reference
        // is dropped.
        if (mDstKnoxSelectionDialog != null) {
            if (mDstKnoxSelectionDialog.isShowing()) {
                mDstKnoxSelectionDialog.dismiss();
            }
            mDstKnoxSelectionDialog = null;
        }

        // Request state is cleared so that nothing is held after destruction.
        mAction = null;
        mContact_ids = null;
        mInputBundle = null;
        mPersonaManager = null;
    }
}
