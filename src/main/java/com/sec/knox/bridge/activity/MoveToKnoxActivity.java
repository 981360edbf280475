/*
 * Moves a list of files and folders from the running user to another user through the persona
 * service's IRCPInterface.moveFiles, and shows the move's progress in a dialog and an ongoing
 * notification. onCreate reads the source and destination path lists from the intent or from files
 * named in it, counts the plain files, and picks the direction: from the owner into a container,
 * or from any other user back to the owner. When the destination container is locked, the request
 * is handed to a service and the activity finishes instead. Move callbacks arrive on a binder
 * thread and only post numbered messages to mHandler, which changes the dialog and notification on
 * the main thread. The same handler is published in CommonReceiver.moveToKnoxHandler so outside
 * broadcasts can drive it, and it is withdrawn on cancel or destroy.
 */
package com.sec.knox.bridge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IRCPInterface;
import android.content.IRCPInterfaceCallback;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.samsung.knox.rcp.components.R;
import com.sec.knox.bridge.receiver.CommonReceiver;
import com.sec.knox.bridge.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MoveToKnoxActivity extends Activity {

    private String TAG = MoveToKnoxActivity.class.getSimpleName();

    private PersonaManager mPersonaManager;
    /**
     * Source and destination lists are passed side by side to moveFiles; both must be non-null for
     * a move to start.
     */
    private List<String> mSrcPaths;
    private List<String> mDstPaths;
    private AlertDialog mDstKnoxSelectionDialog;
    /**
     * Subset of mSrcPaths that were directories when onCreate checked them; it is null when the
     * list was empty or held a null entry.
     */
    private List<String> mSrcDirPaths;
    /**
     * Caller-supplied value, only logged and forwarded to the lock-check service; it defaults to
     * -1 when absent.
     */
    private int mRequestApp = -1;
    private IRCPInterface mRcpProxy;
    /**
     * Session handle returned by moveFiles; cancelMoveToOperation passes it back to cancel this
     * move.
     */
    private long mMoveToSessionId;
    private int mMoveToSrcCId;
    private int mMoveToDstCId;
    /**
     * Set by the intent that reopens a move after the destination was unlocked; it routes onCreate
     * straight into moveToKnox as the owner.
     */
    private boolean mLaunchAfterLockCheck = false;
    /**
     * True when the path lists come from files named by srcFilePath/destFilePath rather than from
     * string-array extras.
     */
    private boolean mFileCreated = false;

    private Bundle mKnoxInfoForApp = null;
    private HashMap<Integer, String> mKnoxIdNamePair;
    private String mMoveToDstName;

    private RCPInterfaceCallBack mRCPInterfaceCallBack = null;
    private ProgressDialog mProgressDialog = null;
    private NotificationManager mNotificationManager;

    /**
     * Counts only plain files, so progress and the "(n/m)" text ignore folders; the folder fields
     * are tracked separately and only logged.
     */
    private int mMoveToTotalCnt = 0;
    private int mMoveToCurrentCnt = 0;
    private int mMoveToTotalCntFolder = 0;
    private int mMoveToCurrentCntFolder = 0;
    /**
     * Highest percentage sent to the handler so far; onProgress only posts values above it, so the
     * bar never moves back.
     */
    private int mCurrentProgress = 0;
    /**
     * Set by onFail so that a later onComplete skips the success toast and the forced 100%.
     */
    private boolean mIsMoveFailed = false;

    private Notification.Builder noti_builder = null;

    /**
     * Request code for the close-button broadcast; it is distinct from TAP_NOTIFICATION so the two
     * PendingIntents do not replace each other.
     */
    private int CLOSE_NOTIFICATION = 100;
    /**
     * Also the "show_update_dialog" value that makes onCreate rebuild the dialog instead of
     * starting a move.
     */
    private int TAP_NOTIFICATION = 101;
    private int PROGRESS_MAX = 100;

    private RemoteViews remoteview = null;

    private String srcFilePath = null;
    private String destFilePath = null;

    /**
     * Static switches shared by every instance: the first turns the locked-destination check in
     * moveToKnox on or off, the second picks the light or dark dialog and toast theme.
     */
    public static boolean isUseLockStateCheck = true;
    public static boolean isDarkTheme = false;
    public static int whiteThemeTextColor = Color.parseColor("#000000");
    public static int darkThemeTextColor = Color.parseColor("#f5f5f5");

    /**
     * Created while the activity is constructed, so it runs on the main thread; binder callbacks
     * and CommonReceiver talk to the UI only through it. Codes 0 to 5 drive the dialog and
     * notification, 6 and 7 show toasts, and 8 cancels the move. Each case clears further queued
     * messages of its own code, so a burst of progress updates collapses to one.
     */
    private final Handler mHandler = new Handler() {

        public synchronized void handleMessage(Message msg) {

            Log.d(TAG, "mHandler what = " + msg.what + " arg1 = " + msg.arg1);
            // Codes 6 to 8 still run after destroy, so error and success toasts still appear.
            if (mProgressDialog == null && msg.what < 6) {
                return; // 0-5 update the progress dialog, which is gone once the activity is destroyed
            }
            switch (msg.what) {
                // Posted by the first onProgress while the dialog is hidden; it shows the dialog
                // and builds the notification that updateProgress later changes.
                case 0:
                    mProgressDialog.show();
                    publishNotification();
                    mHandler.removeMessages(0);
                    break;
                case 1:
                    // From 90% on, the dialog's cancel button is disabled and the notification's
                    // close button loses its click intent, so the move can no longer be cancelled
                    // from either.
                    if (msg.arg1 >= 90) {
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        remoteview.setOnClickPendingIntent(R.id.noti_close, null);
                    }
                    updateProgress(msg.arg1);
                    mProgressDialog.setProgress(msg.arg1);
                    mHandler.removeMessages(1);
                    break;
                case 2:
                    // Completion forces the bar to full even when the last progress callback
                    // stopped short, for example at 97.
                    mProgressDialog.setProgress(mProgressDialog.getMax());
                    updateProgress(100);
                    mHandler.removeMessages(2);
                    break;
                case 3:
                    removeNotification();
                    mProgressDialog.dismiss();
                    mHandler.removeMessages(3);
                    break;
                // Refreshes the "(n/m)" count text without moving the bar, because updateProgress
                // leaves the bar alone for -1.
                case 4:
                    mProgressDialog.setProgressNumberFormat(String.format(" (%d/%d) ", mMoveToCurrentCnt, mMoveToTotalCnt));
                    updateProgress(-1);
                    mHandler.removeMessages(4);
                    break;
                // Sent by onDone with the percentage of files finished; unlike 1 it also rewrites
                // the count text.
                case 5:
                    mProgressDialog.setProgressNumberFormat(String.format(" (%d/%d) ", mMoveToCurrentCnt, mMoveToTotalCnt));
                    updateProgress(msg.arg1);
                    mProgressDialog.setProgress(msg.arg1);
                    mHandler.removeMessages(5);
                    break;
                // Drops queued progress messages so no stale update runs after the failure toast.
                case 6:
                    String errMsg = (String) msg.obj;
                    mHandler.removeMessages(1);
                    mHandler.removeMessages(2);
                    mHandler.removeMessages(4);
                    mHandler.removeMessages(5);

                    if (errMsg != null) {
                        Log.d(TAG, "errMsg = [" + errMsg + "]");
                        showToast(errMsg, Toast.LENGTH_SHORT);
                    } else {
                        Log.d(TAG, "errMsg is null");
                        showToast(getString(R.string.UNDEFINED), Toast.LENGTH_SHORT);
                    }

                    mHandler.removeMessages(6);
                    break;
                case 7:
                    String successMsg = msg.obj.toString();

                    if (successMsg != null) {
                        Log.d(TAG, "successMsg = [" + successMsg + "]");
                        showToast(successMsg, Toast.LENGTH_SHORT);
                    } else {
                        Log.d(TAG, "successMsg is null");
                        showToast(getString(R.string.SUCCESS), Toast.LENGTH_SHORT);
                    }
                    mHandler.removeMessages(7);
                    break;
                // Runs the same cancel path as the dialog's cancel button.
                case 8:
                    cancelMoveToOperation();
                    break;
                default:
                    Log.d(TAG, "Can't reach here. Something is wrong");
                    break;

            }/* end of switch */
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // "show_update_dialog" absent (-1) means a new move request; TAP_NOTIFICATION rebuilds the
        // dialog; any other value does nothing.
        Intent receivedIntent = getIntent();
        if (null != receivedIntent) {
            int showDialog = receivedIntent.getIntExtra("show_update_dialog", -1);
            if (showDialog == -1) {
                mRequestApp = receivedIntent.getIntExtra("requestApp", -1);
                mFileCreated = receivedIntent.getBooleanExtra("isFileCreated", false);
                Log.d(TAG, "mFileCreated " + mFileCreated);
                if (!mFileCreated) {
                    mSrcPaths = receivedIntent.getStringArrayListExtra("srcFilePaths");
                    mDstPaths = receivedIntent.getStringArrayListExtra("dstFilePaths");
                } else {
                    // The file-based form carries one path per line; fileRead returns null for a
                    // missing file, and other read errors are only printed, leaving the list null.
                    try {
                        srcFilePath = receivedIntent.getStringExtra("srcFilePath");
                        destFilePath = receivedIntent.getStringExtra("destFilePath");
                        mSrcPaths = fileRead(srcFilePath);
                        mDstPaths = fileRead(destFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mLaunchAfterLockCheck = receivedIntent.getBooleanExtra("launchAfterLockCheck", false);
                mMoveToDstCId = receivedIntent.getIntExtra("moveToDstCId", -1);
                mMoveToDstName = receivedIntent.getStringExtra("mMoveToDstName");

                Log.d(TAG, "onCreate() srcFilePaths=" + mSrcPaths + "; destFilePaths=" + mDstPaths + "; reqApp = " + mRequestApp
                        + "; mLaunchAfterLockCheck = " + mLaunchAfterLockCheck + "; mMoveToDstCId = " + mMoveToDstCId);

                // A path list file that could not be read leaves its list null: nothing to move
                mSrcDirPaths = (mSrcPaths == null || mDstPaths == null) ? null : setSrcDirPath(mSrcPaths);
                // An empty source list also lands here, because setSrcDirPath returns null when it
                // has nothing to loop over.
                if (mSrcDirPaths == null) {
                    showToast("path is empty", Toast.LENGTH_SHORT);
                    finish();
                } else if (mSrcDirPaths != null && mSrcPaths.size() == mSrcDirPaths.size()) {
                    String cantmsg = getResources().getString(R.string.no_files_to_move);
                    if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                        cantmsg = getResources().getString(R.string.no_files_to_remove);
                    }
                    showToast(cantmsg, Toast.LENGTH_SHORT);
                    finish();
                } else {
                    // From here on mMoveToTotalCnt is at least 1, since the cases without any
                    // plain file finished above; onDone and onProgress divide by it.
                    mRCPInterfaceCallBack = new RCPInterfaceCallBack();
                    mPersonaManager = (PersonaManager) getSystemService("persona");
                    mNotificationManager = (NotificationManager) getSystemService("notification");
                    mRcpProxy = mPersonaManager.getRCPInterface();
                    // Publishes this instance's handler so CommonReceiver can post to it;
                    // cancelMoveToOperation and onDestroy take it back.
                    CommonReceiver.moveToKnoxHandler = mHandler;

                    if (mSrcDirPaths != null && mSrcDirPaths.size() > 0) {
                        // For example 5 source paths of which 2 are folders give a total of 3
                        // files to count.
                        mMoveToTotalCnt = mSrcPaths.size() - mSrcDirPaths.size();
                    } else {
                        mMoveToTotalCnt = mSrcPaths.size();
                    }
                    mMoveToCurrentCnt = 0;
                    // The dialog is built here but not shown; message 0 from the first onProgress
                    // shows it.
                    initProgressDialog();

                    // The unlock case only applies when running as the owner with a destination id
                    // of at least 100; the destination name is then looked up in the
                    // "KnoxIdNamePair" map instead of taken from the intent.
                    if (mLaunchAfterLockCheck && mMoveToDstCId >= 100 && UserHandle.myUserId() == UserHandle.getUserId(UserHandle.USER_OWNER)) {
                        Log.d(TAG, "Move to KNOX after unlock");
                        mKnoxInfoForApp = PersonaManager.getKnoxInfoForApp(this);
                        mKnoxIdNamePair = (HashMap<Integer, String>) mKnoxInfoForApp.getSerializable("KnoxIdNamePair");
                        mMoveToSrcCId = UserHandle.getUserId(UserHandle.USER_OWNER);
                        mMoveToDstName = mKnoxIdNamePair.get(mMoveToDstCId);
                        moveToKnox();
                    } else {
                        Log.d(TAG, "Normal case");
                        mMoveToSrcCId = UserHandle.myUserId();
                        // Any user other than the owner always moves back to the owner, and this
                        // branch skips the lock check that moveToKnox does.
                        if (mMoveToSrcCId != UserHandle.getUserId(UserHandle.USER_OWNER)) {
                            Log.d(TAG, "Move to Personal mode");
                            mMoveToDstCId = UserHandle.getUserId(UserHandle.USER_OWNER);
                            try {
                                Log.d(TAG,
                                        "Move to Personal srcFilePaths=" + mSrcPaths.toString() + "; destFilePaths=" + mDstPaths.toString() + "; reqApp = " + mRequestApp
                                                + "; mMoveToSrcCId = " + mMoveToSrcCId + "; mMoveToDstCId = " + mMoveToDstCId);
                                mMoveToSessionId = mRcpProxy.moveFiles(mMoveToSrcCId, mSrcPaths, mMoveToDstCId, mDstPaths, mRCPInterfaceCallBack);
                            } catch (RemoteException e) {
                                Log.d(TAG, "moveFiles throws remote exception");
                                e.printStackTrace();
                                // A failed start ends the activity and removes its task, so no
                                // empty dialog is left behind.
                                finishAndRemoveTask();
                            }
                        } else {
                            Log.d(TAG, "Move to KNOX");
                            moveToKnox();
                        }
                    }
                }
            } else if (showDialog == TAP_NOTIFICATION) {
                Log.d(TAG, "Again showing dialog");
                initProgressDialog();
            }
        }
    }

    /**
     * Returns the file's lines in order, one list entry per line; an empty file gives an empty
     * list and a missing file gives null, because the list is only created after the stream opens.
     * Other read errors propagate after the reader, stream and buffer are closed in the finally
     * block.
     */
    private List<String> fileRead(String filename) throws IOException {
        List<String> filedataContentlist = null;
        Log.d(TAG, "IN mFileRead " + filename);
        FileInputStream inStream = null;
        InputStreamReader reader = null;
        BufferedReader buffer = null;
        try {
            inStream = new FileInputStream(new File(filename));
            reader = new InputStreamReader(inStream);
            buffer = new BufferedReader(reader);
            filedataContentlist = new ArrayList<String>();
            String inputString;
            while ((inputString = buffer.readLine()) != null) {
                filedataContentlist.add(inputString);
            }
            Log.d(TAG, "filename " + filename + " FileSize " + filedataContentlist.size());
        } catch (FileNotFoundException e) {
            Log.d(TAG, "BridgeFileNotFOundexception");
            e.printStackTrace();
        } finally {
            if (buffer != null)
                buffer.close();
            if (reader != null)
                reader.close();
            if (inStream != null)
                inStream.close();
        }
        return filedataContentlist;
    }

    /**
     * Returns the entries of srcPaths that are directories on disk at the time of the call. It
     * returns null if any entry is null, and also for an empty list because the result is only
     * created inside the loop; callers treat null as "nothing to move".
     */
    private List<String> setSrcDirPath(List<String> srcPaths) {
        List<String> srcDirPaths = null;
        String filePath;
        for (int i = 0; i < srcPaths.size(); i++) {
            if (srcDirPaths == null) {
                srcDirPaths = new ArrayList<String>();
            }
            filePath = srcPaths.get(i);
            if (filePath == null) {
                return null;
            }
            File file = new File(filePath);
            if (file.isDirectory()) {
                srcDirPaths.add(filePath);
            }
        }
        return srcDirPaths;
    }

    /**
     * Linear exact-string search of mSrcDirPaths; a callback path that differs in form from the
     * listed one, for example by a trailing slash, counts as a file.
     */
    private boolean isDirectory(String path) {
        if (mSrcDirPaths != null) {
            for (int i = 0; i < mSrcDirPaths.size(); i++) {
                String dirPath = mSrcDirPaths.get(i);
                if (dirPath.equals(path)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Builds the completion toast from mMoveToTotalCnt and the destination label: the container
     * name when running as the owner, otherwise the personal-mode or secure-folder string.
     */
    private String getSuccessMsg() {
        String currentLang = Locale.getDefault().getLanguage();
        boolean isKoreanLanguage = false;
        if (Locale.KOREAN.getLanguage().equalsIgnoreCase(currentLang)) {
            isKoreanLanguage = true;
        }
        String successMsg;
        if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
            if (mMoveToTotalCnt == 1) {
                successMsg = getResources().getString(R.string.IDS_KNOX_TPOP_1_ITEM_MOVED_TO_PS, mMoveToDstName);
            } else {
                successMsg = getResources().getString(R.string.IDS_KNOX_TPOP_P1SD_ITEMS_MOVED_TO_P2SS, mMoveToTotalCnt, mMoveToDstName);
            }
        } else {
            String strPersonal = getResources().getString(R.string.IDS_KNOX_TAB4_PERSONAL_MODE);
            if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                strPersonal = getResources().getString(R.string.secure_folder);
            }
            // In Korean the plural form is always used; one item in Korean formats the count form
            // with 1, while other languages use the single-item string.
            if (mMoveToTotalCnt == 1 && !isKoreanLanguage) {
                if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                    successMsg = getResources().getString(R.string.removed_from_secure_folder_msg1, strPersonal);
                } else {
                    successMsg = getResources().getString(R.string.IDS_KNOX_TPOP_1_ITEM_MOVED_TO_PS, strPersonal);
                }
            } else {
                if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                    successMsg = getResources().getString(R.string.removed_from_secure_folder_msg2, mMoveToTotalCnt, strPersonal);
                } else {
                    successMsg = getResources().getString(R.string.IDS_KNOX_TPOP_P1SD_ITEMS_MOVED_TO_P2SS, mMoveToTotalCnt, strPersonal);
                }
            }
        }
        Log.d(TAG, "successMsg = [" + successMsg + "]");
        return successMsg;
    }

    /**
     * Returns true only when the destination is LOCKED. In that case it has already passed the
     * request to MoveToHandler and ended this activity, so the caller must not start the move
     * itself.
     */
    private boolean checkLockState() {
        boolean ret = false;
        PersonaState personaState = mPersonaManager.getStateManager(mMoveToDstCId).getState();
        Log.d(TAG, "Persona state = [" + personaState + "]");
        if (personaState == PersonaState.LOCKED) {
            ret = true;
            Log.d(TAG, "Persona is locked while moving files to KNOX");
            Intent intent = new Intent("action.sec.knox.moveto");
            intent.setClassName("com.samsung.knox.rcp.components", "com.sec.knox.bridge.handlers.MoveToHandler");
            intent.putExtra("actions", "movetoKNOX");
            // Lists of more than 200 entries are not put in the intent; the service then receives
            // only the isFileCreated flag and the file names below.
            if (mSrcPaths.size() <= 200) {
                intent.putStringArrayListExtra("srcFilePaths", (ArrayList<String>) mSrcPaths);
                intent.putStringArrayListExtra("dstFilePaths", (ArrayList<String>) mDstPaths);
            }
            intent.putExtra("isFileCreated", mFileCreated);
            intent.putExtra("srcFilePath", srcFilePath);
            intent.putExtra("destFilePath", destFilePath);
            intent.putExtra("requestApp", mRequestApp);
            intent.putExtra("moveToDstCId", mMoveToDstCId);
            intent.putExtra("mMoveToDstName", mMoveToDstName);
            startService(intent);
            finishAndRemoveTask();
        } else {
            Log.d(TAG, "Persona isn't locked");
        }
        return ret;
    }

    /**
     * Starts the move toward mMoveToDstCId from mMoveToSrcCId; both ids and the path lists must be
     * set by onCreate first.
     */
    private void moveToKnox() {

        Log.d(TAG, "moveToKnox() srcFilePaths=" + mSrcPaths.toString() + "; destFilePaths=" + mDstPaths.toString() + "; reqApp = " + mRequestApp + "; mMoveToSrcCId = "
                + mMoveToSrcCId + "; mMoveToDstCId = " + mMoveToDstCId);
        // The persona info is read only to log its sdpEnabled flag; a null result does not stop
        // the move.
        PersonaInfo personaInfo = mPersonaManager.getPersonaInfo(mMoveToDstCId);
        if (personaInfo != null) {
            boolean isSdpEnabled = personaInfo.sdpEnabled;
            Log.d(TAG, "sdpEnabled = " + isSdpEnabled);
        } else {
            Log.d(TAG, "PersonaInfo is null");
        }
        // When the check is off, the move starts without asking; when it is on, the move starts
        // only if checkLockState did not hand the request to the service.
        if (!isUseLockStateCheck || !checkLockState()) {
            try {
                mMoveToSessionId = mRcpProxy.moveFiles(mMoveToSrcCId, mSrcPaths, mMoveToDstCId, mDstPaths, mRCPInterfaceCallBack);
            } catch (RemoteException e) {
                Log.d(TAG, "moveFiles throws remote exception");
                e.printStackTrace();
                finishAndRemoveTask();
            }
        }
    }

    /**
     * Called by the persona service on a binder thread; each method changes counters and posts
     * handler messages rather than touching views.
     */
    private class RCPInterfaceCallBack extends IRCPInterfaceCallback.Stub {

        @Override
        public void onComplete(List<String> srcPathsOrig, int destinationUserId, int successCnt) throws RemoteException {
            Log.d(TAG, "RCPInterfaceCallBack.onComplete successCnt = [" + successCnt + "]");
            Log.d(TAG, "RCPInterfaceCallBack.onComplete DirectoryCnt = [" + mMoveToCurrentCntFolder + "]");
            Log.d(TAG, "RCPInterfaceCallBack.onComplete FileCnt = [" + mMoveToCurrentCnt + "]");

            // Built before the failure check, so it uses the counts as they stand when the move
            // ends.
            String successMsg = getSuccessMsg();

            if (!mIsMoveFailed) {
                mHandler.sendMessage(mHandler.obtainMessage(2));
                // Dismissal and the success toast wait 50 ms so the forced 100% from message 2 is
                // handled first.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(3), 50);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(7, successMsg), 50);
            }
            // Blocks the callback thread so the 50 ms messages can run before finishAndRemoveTask
            // tears the activity down, after which onDestroy nulls the dialog and codes 0 to 5 are
            // dropped.
            SystemClock.sleep(300);

            // The media-scan broadcast goes to both users only when at least one item moved; a
            // failure sending it to the destination user is logged and does not stop the finish.
            if (successCnt != 0) {
                MoveToKnoxActivity.this.sendBroadcastAsUser(new Intent("com.samsung.MEDIA_SCAN", Uri.parse("file:///mnt/sdcard")), new UserHandle(mMoveToSrcCId));

                try {
                    MoveToKnoxActivity.this.sendBroadcastAsUser(new Intent("com.samsung.MEDIA_SCAN", Uri.parse("file:///mnt/sdcard")), new UserHandle(mMoveToDstCId));
                    Log.d(TAG, "Media scanner triggered");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Unable to trigger media scanner for " + mMoveToDstCId);
                }
            }
            finishAndRemoveTask();
        }

        @Override
        public void onDone(String srcPath, int destinationUserId) throws RemoteException {
            Log.d(TAG, "RCPInterfaceCallBack.onDone destinationUserId = [" + destinationUserId + "]");

            // Folders advance only the folder count, so they never move the progress bar.
            if (isDirectory(srcPath)) {
                mMoveToCurrentCntFolder++;
            } else {
                mMoveToCurrentCnt++;
            }
            Log.d(TAG, "RCPInterfaceCallBack.onDone currentCnt = [" + mMoveToCurrentCnt + "]");

            // For example 3 of 4 files done gives (3/4)*100 = 75.
            mCurrentProgress = (int) ((float) mMoveToCurrentCnt / mMoveToTotalCnt * 100);
            Log.d(TAG, "RCPInterfaceCallBack.onDone mCurrentProgress = [" + mCurrentProgress + "]");
            mHandler.sendMessage(mHandler.obtainMessage(5, mCurrentProgress, 0, null));
        }

        @Override
        public void onFail(String srcPath, int destinationUserId, int errorCode) throws RemoteException {
            Log.d(TAG, "RCPInterfaceCallBack.onFail errorCode = [" + errorCode + "]");
            // Set before anything else so it holds even when this callback is ignored below.
            mIsMoveFailed = true;
            // onDestroy nulls mRcpProxy, so a null here marks a late callback for a destroyed
            // activity.
            if (mRcpProxy == null) {
                Log.d(TAG, "RCPInterfaceCallBack.onFail mRcpProxy is null");
                Log.d(TAG, "This means MoveToKnoxActivity is already destroyed & onFail callback is already handled. So just ignore this request");
            } else {
                String errMsg = mRcpProxy.getErrorMessage(errorCode);
                mHandler.sendMessage(mHandler.obtainMessage(3));
                // Error code 2: the user cancelled, so show the cancelled-count message instead
                if (errorCode == 2) {
                    errMsg = String.format(getString(R.string.file_transfer_cancelled), mMoveToCurrentCnt, mMoveToTotalCnt);
                    mHandler.sendMessage(mHandler.obtainMessage(6, errMsg));
                } else {
                    // The 50 ms delay lets dismissal (code 3) run before the error toast.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(6, errMsg), 50);
                }
            }
        }

        @Override
        public void onProgress(String srcPath, int destinationUserId, int progress) throws RemoteException {
            Log.d(TAG, "RCPInterfaceCallBack.onProgress progress = [" + progress + "]");
            // Asks for the dialog to be shown on every progress callback until it is; code 0
            // clears its own duplicates.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mHandler.sendMessage(mHandler.obtainMessage(0));
            }

            // Adds finished files to this file's share of one slot: with 4 files, 1 done and the
            // current file at 50, the result is 25 + (int)(0.25*50) = 25 + 12 = 37.
            int doneFilesProgress = (int) ((float) mMoveToCurrentCnt / mMoveToTotalCnt * 100);
            int currentFileProgress = (int) (((float) 1 / mMoveToTotalCnt * progress));
            int newProgress = doneFilesProgress + currentFileProgress;
            Log.d(TAG, "RCPInterfaceCallBack.onProgress tempProgress = [" + newProgress + "]");
            if (newProgress > mCurrentProgress) {
                mCurrentProgress = newProgress;
                mHandler.sendMessage(mHandler.obtainMessage(1, mCurrentProgress, 0, null));
            }

        }
    }

    /**
     * Reuses an existing dialog and resets its title, text, range 0 to 100 and count format, so it
     * can be called again when the notification is tapped.
     */
    private void initProgressDialog() {
        String MoveMode;
        if (mProgressDialog == null) {
            if (!isDarkTheme) {
                Log.d(TAG, "mProgressDialog is light theme");
                mProgressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
            } else {
                Log.d(TAG, "mProgressDialog is dark theme");
                mProgressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
            }
        }

        if (UserHandle.myUserId() == UserHandle.getUserId(UserHandle.USER_OWNER)) {
            MoveMode = getResources().getString(R.string.move_to_container, mMoveToDstName);
        } else {
            if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                MoveMode = getResources().getString(R.string.removed_from_secure_folder);
            } else {
                MoveMode = getResources().getString(R.string.move_to_personal_mode);
            }
        }
        mProgressDialog.setTitle(MoveMode);
        mProgressDialog.setMessage(getResources().getString(R.string.moving_info));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgressNumberFormat(String.format(" (%d/%d) ", mMoveToCurrentCnt, mMoveToTotalCnt));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        // Back and outside touches cannot close it; only the cancel button or the handler can.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelMoveToOperation();
                removeNotification();
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the ongoing notification with a close button and a tap action, both sent as
     * broadcasts, and posts it under id 105, which updateProgress and removeNotification reuse.
     */
    private void publishNotification() {
        remoteview = new RemoteViews(getPackageName(), R.layout.move_to_knox_layout);

        Intent closeIntent = new Intent("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_CLOSE");
        Intent tapIntent = new Intent("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_TAP");

        // The PendingIntents are created under this process's own identity, which is restored
        // right after.
        long callingId = Binder.clearCallingIdentity();
        PendingIntent closeContentIntent = PendingIntent.getBroadcast(getApplicationContext(), CLOSE_NOTIFICATION, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent tapContentIntent = PendingIntent.getBroadcast(getApplicationContext(), TAP_NOTIFICATION, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Binder.restoreCallingIdentity(callingId);

        remoteview.setOnClickPendingIntent(R.id.noti_close, closeContentIntent);

        noti_builder = new Notification.Builder(getApplicationContext());

        String title = null;
        if (UserHandle.myUserId() == UserHandle.getUserId(UserHandle.USER_OWNER)) {
            title = getString(R.string.move_to_container, mMoveToDstName);
        } else {
            if (PersonaManager.isSecureFolderId(UserHandle.myUserId())) {
                title = getResources().getString(R.string.removed_from_secure_folder);
            } else {
                title = getString(R.string.move_to_personal_mode);
            }
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String curr_time = df.format(c.getTime());
        Log.d(TAG, "Time: " + curr_time);

        remoteview.setTextViewText(R.id.noti_time, curr_time);
        remoteview.setTextViewText(R.id.noti_title, title);
        // The bar starts indeterminate until the first updateProgress gives it a value.
        remoteview.setProgressBar(R.id.move_to_knox_progress, PROGRESS_MAX, 0, true);

        noti_builder.setContent(remoteview);
        noti_builder.setContentIntent(tapContentIntent);
        noti_builder.setSmallIcon(R.drawable.security_indicator_icon);
        noti_builder.setPriority(Notification.PRIORITY_MIN);
        noti_builder.setOngoing(true);
        noti_builder.setAutoCancel(false);

        mNotificationManager.notify(105, noti_builder.build());
    }

    /**
     * Does nothing until publishNotification has built the builder or after removeNotification has
     * cleared it. With PROGRESS_MAX at 100 the percentage equals the progress, for example 37
     * gives "37%"; -1 keeps the bar and only rewrites the texts.
     */
    private synchronized void updateProgress(int progress) {
        if (null != noti_builder) {
            if (progress != -1) {
                remoteview.setProgressBar(R.id.move_to_knox_progress, PROGRESS_MAX, progress, false);
            }
            long percentage = (progress * 100) / PROGRESS_MAX;
            remoteview.setTextViewText(R.id.percentage, percentage + "%");
            remoteview.setTextViewText(R.id.total_count, "( " + mMoveToCurrentCnt + " / " + mMoveToTotalCnt + " )");

            noti_builder.setContent(remoteview);
            mNotificationManager.notify(105, noti_builder.build());
        }
    }

    /**
     * Clears the shared handler first so CommonReceiver stops posting here, then asks the service
     * to cancel this session. A remote error also ends the activity, but the notification is still
     * removed and the dialog dismissed afterwards.
     */
    public void cancelMoveToOperation() {
        CommonReceiver.moveToKnoxHandler = null;
        try {
            Log.d(TAG, "Cancel move to files operation. SessionId = [" + mMoveToSessionId + "]");
            mRcpProxy.cancel(mMoveToSessionId);
        } catch (RemoteException e) {
            Log.d(TAG, "moveFiles throws remote exception");
            e.printStackTrace();
            finishAndRemoveTask();
        }
        removeNotification();
        mProgressDialog.dismiss();
    }

    /**
     * Fetches the manager when onCreate never set it, as when the activity finished early, and
     * nulls the builder so later updateProgress calls do nothing.
     */
    private void removeNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService("notification");
        }
        noti_builder = null;
        mNotificationManager.cancel(105);
    }

    /**
     * Wraps the context in the light or dark device theme according to isDarkTheme.
     */
    private void showToast(String msg, int duration) {
        if (!isDarkTheme) {
            Toast.makeText(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light), msg, duration).show();
        } else {
            Toast.makeText(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault), msg, duration).show();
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

    /**
     * Dismisses the dialogs, removes the notification and drops references. Nulling mRcpProxy is
     * what onFail checks to ignore late callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mDstKnoxSelectionDialog != null) {
            if (mDstKnoxSelectionDialog.isShowing()) {
                mDstKnoxSelectionDialog.dismiss();
            }
            mDstKnoxSelectionDialog = null;
        }
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        removeNotification();
        // Clears the shared handler only if it is still this instance's, so a newer instance that
        // published its own handler keeps it.
        if (CommonReceiver.moveToKnoxHandler == mHandler) {
            CommonReceiver.moveToKnoxHandler = null;
        }
        mSrcPaths = null;
        mDstPaths = null;
        mSrcDirPaths = null;
        mKnoxInfoForApp = null;
        mKnoxIdNamePair = null;
        mRCPInterfaceCallBack = null;
        mRcpProxy = null;
        mPersonaManager = null;
    }
}
