/*
 * Background service that holds a pending move into a container, either contacts or files, while
 * that container is locked. onStartCommand records the request in fields, marks a move as in
 * progress through PersonaManager, registers a persona observer on the destination and asks for
 * its keyguard. When the observer sees the container go from LOCKED to ACTIVE during a move, it
 * replays the request, unregisters and stops the service. The keyguard receiver instead cancels
 * the move when the keyguard is reported hidden and the container is not active. The fields hold a
 * single request, so a new start command overwrites the previous one.
 */
package com.sec.knox.bridge.handlers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.knox.bridge.activity.MoveToKnoxActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The observer map uses Integer keys, hence the lint suppression for sparse arrays.
 */
@SuppressLint("UseSparseArrays")
public class MoveToHandler extends Service {

    private static final String TAG = MoveToHandler.class.getSimpleName();
    private static String SRC_FILENAME = "srcCreateFile";
    private static String DST_FILENAME = "dstCreateFile";
    private PersonaManager mPm = null;
    /**
     * Observers keyed by persona id; registerPersonaObserver adds at most one per id.
     */
    private HashMap<Integer, PersonaObserver> mPersonaObservers = new HashMap<Integer, PersonaObserver>();
    /**
     * Gate for the unlock replay: set when a valid request starts, cleared on replay or
     * cancellation, and mirrored to PersonaManager each time.
     */
    private boolean mMoveToKnoxIsProgressing = false;
    /**
     * Together with mRequestFromMoveToFiles, this selects which replay path onStateChange takes;
     * each branch in onStartCommand sets one and clears the other.
     */
    private boolean mRequestFromMoveToContact = false;
    private boolean mRequestFromMoveToFiles = false;
    private Bundle mInputBundle = null;
    private int mMoveToDstCId = -1;
    // for dstCId
    private String mMoveToDstName;

    private List<String> mSrcPaths = null;
    private List<String> mDstPaths = null;
    /**
     * When true, the single srcFilePath and destFilePath pair is used instead of the path lists.
     */
    private boolean isFileCreated = false;
    private String srcFilePath = null;
    private String destFilePath = null;

    /**
     * Passed through unchanged to MoveToKnoxActivity on replay.
     */
    private int mRequestApp = -1;
    private KnoxkeyGuardNotificationReceiver mKnoxkeyGuardReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mPm = (PersonaManager) getSystemService("persona");
        // Keyguard intent listener
        IntentFilter keyGuardFilter = new IntentFilter();
        keyGuardFilter.addAction("com.sec.knox.keyguard.show");
        mKnoxkeyGuardReceiver = new KnoxkeyGuardNotificationReceiver();
        registerReceiver(mKnoxkeyGuardReceiver, keyGuardFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean bValidMoveToAction = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("action.sec.knox.moveto")) {
                if ("movetoContact".equals(intent.getStringExtra("actions"))) {
                    mRequestFromMoveToContact = true;
                    mRequestFromMoveToFiles = false;
                    // The whole extras bundle is kept so the contact broadcast after unlock
                    // carries exactly what MoveContactItemActivity sent.
                    mInputBundle = intent.getExtras();
                    bValidMoveToAction = true;
                    mMoveToDstCId = intent.getIntExtra("moveToDstCId", UserHandle.getCallingUserId());
                    Log.d(TAG, "registerPersonaObserver : personaId - " + mMoveToDstCId + ", myUserId - "
                            + UserHandle.myUserId() + ", processId - " + android.os.Process.myPid());
                } else if ("movetoKNOX".equals(intent.getStringExtra("actions"))) {
                    // Lists are reset first so a previous request's paths cannot be reused when
                    // this one uses a single created file.
                    mSrcPaths = null;
                    mDstPaths = null;
                    mRequestFromMoveToContact = false;
                    mRequestFromMoveToFiles = true;
                    mRequestApp = intent.getIntExtra("requestApp", -1);

                    isFileCreated = intent.getBooleanExtra("isFileCreated", false);
                    srcFilePath = intent.getStringExtra("srcFilePath");
                    destFilePath = intent.getStringExtra("destFilePath");
                    // Path lists are read only when the file is not created, matching how
                    // onStateChange chooses which extras to forward.
                    if (!isFileCreated) {
                        mSrcPaths = intent.getStringArrayListExtra("srcFilePaths");
                        mDstPaths = intent.getStringArrayListExtra("dstFilePaths");
                    }

                    bValidMoveToAction = true;
                }
                // Intents with an unknown "actions" value fall through without starting a move.
                if (bValidMoveToAction) {
                    mMoveToKnoxIsProgressing = true;
                    mPm.setMoveToKnoxStatus(mMoveToKnoxIsProgressing);

                    // Defaults to the calling user when no destination is given, and overwrites
                    // the value read in the contact branch.
                    mMoveToDstCId = intent.getIntExtra("moveToDstCId", UserHandle.getCallingUserId());
                    mMoveToDstName = intent.getStringExtra("mMoveToDstName");

                    Log.d(TAG, "registerPersonaObserver : personaId - " + mMoveToDstCId + ", myUserId - "
                            + UserHandle.myUserId() + ", processId - " + android.os.Process.myPid());

                    registerPersonaObserver(mMoveToDstCId);
                    Log.d(TAG, "mPm.showKeyguard(" + mMoveToDstCId + ");");
                    // The keyguard is requested only after the observer is registered, so the
                    // unlock transition can be seen.
                    mPm.showKeyguard(mMoveToDstCId, 1);
                }
            }
        }

        // START_NOT_STICKY means a killed service is not restarted, and a pending request is then
        // dropped.
        return Service.START_NOT_STICKY;
    }

    private void registerPersonaObserver(int personaId) {
        // Observers are created only for personas that exist, and only once per id.
        if (mPm.exists(personaId)) {
            if (mPersonaObservers.get(personaId) == null) {
                // observer flags mask
                PersonaObserver observer = new PersonaObserver(getApplicationContext(), personaId, 7);
                mPersonaObservers.put(personaId, observer);
            }
        }
    }

    private void unregisterPersonaObserver(int personaId) {
        Log.d(TAG, "unregisterPersonaObserver : personaId - " + personaId + ", myUserId - " + UserHandle.myUserId() +
                ", processId - " + android.os.Process.myPid());
        PersonaObserver personaObserver = mPersonaObservers.get(personaId);
        if (personaObserver != null) {
            // The entry is removed from the map before unregistering, so onDestroy will not
            // unregister it a second time.
            mPersonaObservers.remove(personaId);
            personaObserver.unregisterPersonaObserver();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Inner class, so its callbacks read and change the service's request fields directly.
     */
    private class PersonaObserver extends AbstractPersonaObserver {

        private Context mCtx;

        public PersonaObserver(Context context, int personaId, int observe) {
            super(context, personaId, observe);
            mCtx = context;
        }

        @Override
        public void onStateChange(PersonaState state, PersonaState previous) {
            Log.d(TAG, "onStateChange state[" + state + "] oldState[" + previous + "] mMoveToKnoxIsProgressing["
                    + mMoveToKnoxIsProgressing + "]");

            // Only a LOCKED to ACTIVE transition during an active move counts as an unlock; every
            // other change is just logged.
            if (previous.equals(PersonaState.LOCKED) && state.equals(PersonaState.ACTIVE)
                    && mMoveToKnoxIsProgressing) {
                Log.d(TAG, "onStateChange : Is container unlocked by user?");

                // The flag is cleared before replaying so a repeated ACTIVE callback cannot send
                // the request twice.
                mMoveToKnoxIsProgressing = false;
                mPm.setMoveToKnoxStatus(mMoveToKnoxIsProgressing);

                if (mRequestFromMoveToFiles) {
                    Log.d(TAG, "onStateChange : moving files");
                    Intent moveTo = new Intent(mCtx, MoveToKnoxActivity.class);
                    if (!isFileCreated) {
                        // The lists came from getStringArrayListExtra, so they are ArrayList
                        // instances and the cast holds.
                        moveTo.putStringArrayListExtra("srcFilePaths", (ArrayList<String>) mSrcPaths);
                        moveTo.putStringArrayListExtra("dstFilePaths", (ArrayList<String>) mDstPaths);
                    } else {
                        moveTo.putExtra("isFileCreated", isFileCreated);
                        moveTo.putExtra("srcFilePath", srcFilePath);
                        moveTo.putExtra("destFilePath", destFilePath);
                    }
                    moveTo.putExtra("requestApp", mRequestApp);
                    // Tells MoveToKnoxActivity that this launch follows a lock check.
                    moveTo.putExtra("launchAfterLockCheck", true);
                    moveTo.putExtra("moveToDstCId", mMoveToDstCId);
                    moveTo.putExtra("mMoveToDstName", mMoveToDstName);
                    moveTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCtx.startActivity(moveTo);
                } else if (mRequestFromMoveToContact) {
                    Log.d(TAG, "onStateChange : moving contact data");
                    Intent moveToContact = new Intent("action.com.sec.knox.container.exchangeData");
                    moveToContact.putExtras(mInputBundle);
                    moveToContact.putExtra("moveToDstCId", mMoveToDstCId);
                    moveToContact.putExtra("launchFromPersonaManager", false);
                    moveToContact.setClassName("com.samsung.knox.rcp.components",
                            "com.sec.knox.bridge.operations.ExchangeDataReceiver");
                    mCtx.sendBroadcast(moveToContact);
                }

                // Only the destination's observer is removed here; stopSelf then leads to
                // onDestroy, which releases any others and the keyguard receiver.
                MoveToHandler.this.unregisterPersonaObserver(mMoveToDstCId);
                stopSelf();
            } else {
                Log.d(TAG, "onStateChange state[" + state + "] oldState[" + previous + "] mMoveToKnoxIsProgressing["
                        + mMoveToKnoxIsProgressing + "]");
            }
        }

        @Override
        public void onKeyGuardStateChanged(boolean isShowing) {

        }

        @Override
        public void onSessionExpired() {

        }

    }

    @Override
    public void onDestroy() {
        // Unregisters every observer that is still registered, then empties the map.
        if (mPersonaObservers != null && !mPersonaObservers.isEmpty()) {
            Set<Integer> personas = mPersonaObservers.keySet();
            for (Integer persona : personas) {
                PersonaObserver observer = mPersonaObservers.get(persona);
                if (observer != null) {
                    observer.unregisterPersonaObserver();
                }
            }
            mPersonaObservers.clear();
        }
        if (mKnoxkeyGuardReceiver != null) {
            unregisterReceiver(mKnoxkeyGuardReceiver);
        }
        super.onDestroy();
    }

    /**
     * Listens for keyguard show and hide broadcasts so a move can be abandoned when no unlock
     * follows.
     */
    private class KnoxkeyGuardNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "KnoxkeyGuardNotificationReceiver Intent:" + intent);
            String action = intent.getAction();
            if ("com.sec.knox.keyguard.show".equals(action)) {
                int personaId = intent.getIntExtra("personaId", -1);
                Log.d(TAG, "KnoxkeyGuardNotificationReceiver personaId: " + personaId);
                // only container ids
                if (personaId >= 100 && personaId <= 200) {
                    boolean isShowing = intent.getBooleanExtra("isShown", false);
                    Log.d(TAG, "KnoxkeyGuardNotificationReceiver isShowing: " + isShowing);
                    PersonaManager.StateManager stateM = mPm.getStateManager(personaId);
                    // A keyguard reported hidden while the container is still not ACTIVE cancels
                    // the move without replaying it.
                    if (!isShowing && !stateM.inState(PersonaState.ACTIVE)) {
                        mMoveToKnoxIsProgressing = false;
                        mPm.setMoveToKnoxStatus(mMoveToKnoxIsProgressing);
                        // Unregisters the observer for the persona named in the broadcast, which
                        // may differ from mMoveToDstCId.
                        unregisterPersonaObserver(personaId);
                        stopSelf();
                    }
                }
            }
        }
    }
}
