/*
 * Runs file moves and copies between the owner user and persona containers as a started service,
 * one worker thread per session id, and otherwise broadcasts a media rescan. onStartCommand reads
 * the task and paths from the intent extras, wraps an optional callback binder, registers a
 * FileOperationTask in mSessionMap and starts it, or flags an existing task as cancelled. The
 * worker orders and rewrites the paths, then checks each file's container ids, destination state
 * and, for moves, policy, before streaming it through RCPManager in fixed-size chunks while
 * reporting progress, per-file results and completion through IRCPInterfaceCallback. mSessionMap
 * is shared by the service thread and every worker, always locked on itself, and whichever side
 * leaves it empty calls stopSelf.
 */
package com.sec.knox.bridge.handlers;

import android.app.Service;
import android.content.Context;
import android.content.IRCPInterfaceCallback;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.VendorMembers;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.samsung.knox.rcp.components.R;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.bridge.util.FileUtils;
import com.sec.knox.container.util.PathTranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FileOperationsHandler extends Service {

    private String TAG = FileOperationsHandler.class.getSimpleName();
    private Context mContext = null;
    private PersonaManager mPm = null;
    private RCPManager mRCPManager = null;
    /**
     * Written by a worker when the destination container's state is rejected, and read by
     * getErrorMessage as the format argument of the REGISTRATION_EXCEPTION string.
     */
    private String mCurrentInvalidKnoxName = null;

    /**
     * Session id to running worker; cancel looks tasks up here, and an empty map is the signal for
     * the service to stop itself.
     */
    private final HashMap<Long, Thread> mSessionMap = new HashMap<Long, Thread>();

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG,"onCreate()");
        mContext = this.getApplicationContext();
        mPm = (PersonaManager) mContext.getSystemService("persona");
        mRCPManager = (RCPManager) mContext.getSystemService("rcp");
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; all requests arrive through startService
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent mIntent, int flags, int startId) {

        Log.d(TAG,"onStartCommand()");
        // Only this exact action leads to file tasks; a null intent, a missing action or any other
        // action falls through to a media rescan.
        if (mIntent != null && mIntent.getAction() != null
                && mIntent.getAction().equals("com.sec.knox.bridge.service.ACTION_FILE_OPERATIONS")) {

            IRCPInterfaceCallback mRCPInterfaceCallBack = null;
            Bundle mBundle = mIntent.getExtras();
            // Returns before the empty-map check at the end, so a request without extras never
            // stops the service.
            if (mBundle == null) {
                return Service.START_NOT_STICKY;
            }
            String task = mBundle.getString("task");
            Log.d(TAG,"onStartCommand, task : " + task);

            if ("TASK_MOVE_FILES".equals(task)) {

                int mSrcContainerId = mBundle.getInt("srcContainerId");
                int mDestContainerId = mBundle.getInt("destContainerId");
                List<String> mSrcFilePaths = mBundle.getStringArrayList("srcFilePaths");
                List<String> mDestFilePaths = mBundle.getStringArrayList("destFilePaths");
                long mSessionId = mBundle.getLong("sessionId");
                // When no messenger is supplied the callback stays null and the task runs without
                // progress, done, fail or completion reports.
                Messenger mCallBackMessenger = (Messenger) mBundle.get("callBackMessenger");

                if (mCallBackMessenger != null) {
                    IBinder mBinderCallBack = mCallBackMessenger.getBinder();
                    if (mBinderCallBack != null) {
                        mRCPInterfaceCallBack = IRCPInterfaceCallback.Stub.asInterface(mBinderCallBack);
                    }
                }

                Log.d(TAG,"TASK_MOVE_FILES, srcContainerId=" + mSrcContainerId + "; srcFilePaths=" + mSrcFilePaths.toString() + "; destContainerId=" + mDestContainerId + "; destFilePaths=" + mDestFilePaths.toString());

                // true marks a move; destination rewriting for moves happens later inside the
                // worker's run.
                FileOperationTask newRequest = new FileOperationTask(mSrcContainerId, mSrcFilePaths, mDestContainerId, mDestFilePaths, true, mRCPInterfaceCallBack);
                Log.d(TAG,"TASK_MOVE_FILES ,mSessionId :" + mSessionId);
                newRequest.setSessionId(mSessionId);

                synchronized (mSessionMap) {
                    // put replaces any entry already stored under the same session id, so only the
                    // newest task for an id can be cancelled.
                    mSessionMap.put(mSessionId, newRequest);
                }

                // The task is registered before start so that the worker's final remove always
                // finds its own entry instead of racing ahead of the put.
                newRequest.start();

            } else if ("TASK_COPY_FILES".equals(task)) {

                int mSrcContainerId = mBundle.getInt("srcContainerId");
                int mDestContainerId = mBundle.getInt("destContainerId");
                List<String> mSrcFilePaths = mBundle.getStringArrayList("srcFilePaths");
                List<String> mDestFilePaths = mBundle.getStringArrayList("destFilePaths");
                long mSessionId = mBundle.getLong("sessionId");
                Messenger mCallBackMessenger = (Messenger) mBundle.get("callBackMessenger");

                if (mCallBackMessenger != null) {
                    IBinder mBinderCallBack = mCallBackMessenger.getBinder();
                    if (mBinderCallBack != null) {
                        mRCPInterfaceCallBack = IRCPInterfaceCallback.Stub.asInterface(mBinderCallBack);
                    }
                }

                Log.d(TAG,"TASK_COPY_FILES, srcContainerId=" + mSrcContainerId + "; srcFilePaths=" + mSrcFilePaths.toString() + "; destContainerId=" + mDestContainerId + "; destFilePaths=" + mDestFilePaths.toString());

                // Rewrites each destination in place, so the destination list must be at least as
                // long as the source list; the worker applies the same rewrite again, which leaves
                // these results unchanged because source and destination then differ.
                for (int i = 0; i < mSrcFilePaths.size(); i++) {
                    String srcPath = mSrcFilePaths.get(i);
                    String destPath = mDestFilePaths.get(i);
                    String chDestPath = this.changeExtSdPath(srcPath, destPath);
                    mDestFilePaths.set(i, chDestPath);
                }

                FileOperationTask newRequest = new FileOperationTask(mSrcContainerId, mSrcFilePaths, mDestContainerId, mDestFilePaths, false, mRCPInterfaceCallBack);
                Log.d(TAG,"TASK_COPY_FILES ,mSessionId :" + mSessionId);
                newRequest.setSessionId(mSessionId);

                synchronized (mSessionMap) {
                    mSessionMap.put(mSessionId, newRequest);
                }
                newRequest.start();

            } else if ("TASK_CANCEL_FILE_OPERATION".equals(task)) {

                // A missing sessionId extra reads as 0.
                long mSessionId = mBundle.getLong("sessionId");
                Log.d(TAG,"TASK_CANCEL_FILE_OPERATION, mSessionId=" + mSessionId);
                FileOperationTask cancelFileOperation = null;
                // The entry is removed here as well as by the worker when it finishes; a second
                // remove of an absent key does nothing.
                synchronized (mSessionMap) {
                    cancelFileOperation = (FileOperationTask) mSessionMap.get(mSessionId);
                    mSessionMap.remove(mSessionId);
                }
                // An unknown session id is ignored; cancel only raises a flag, so the worker still
                // finishes its current chunk.
                if (cancelFileOperation != null) {
                    cancelFileOperation.cancel();
                }
            }
        } else {
            // No file operation requested: only rescan media
            triggerMediaScan();
        }
        // After a move or copy the new task is in the map and the service keeps running; after
        // cancelling the only session the map is already empty, so stopSelf is called while that
        // worker may still be winding down.
        synchronized (mSessionMap) {
            Log.d(TAG,"onStartCommand, mSessionMap keySet : " + mSessionMap.keySet());
            Log.d(TAG,"onStartCommand, mSessionMap.size : " + mSessionMap.size());
            if (mSessionMap.isEmpty()) {
                Log.d(TAG,"onStartCommand, stopSelf() ");
                stopSelf();
            }
            /* Returns START_REDELIVER_INTENT, so that if this service's process is killed while it is started,
            * then the intent will be re-delivered and handled accordingly in onStartCommand(Intent, int, int)
            */
            return Service.START_REDELIVER_INTENT;
        }
    }

    /**
     * Sends the MEDIA_SCAN broadcast for /mnt/sdcard once to the owner and once for each persona
     * the owner has; any exception stops the remaining broadcasts and is only logged.
     */
    private void triggerMediaScan() {

        // Lazily fetches the persona service again if it was not obtained in onCreate.
        if (mPm == null) {
            mPm = (PersonaManager) mContext.getSystemService("persona");
        }
        try {
            this.getApplicationContext().sendBroadcastAsUser(new Intent("com.samsung.MEDIA_SCAN", Uri.parse("file:///mnt/sdcard")),
                    new UserHandle(UserHandle.USER_OWNER));
            List<PersonaInfo> personas = mPm.getPersonasForUser(UserHandle.USER_OWNER);
            if (personas != null && personas.size() > 0) {
                for (PersonaInfo pi : personas) {
                    this.getApplicationContext().sendBroadcastAsUser(new Intent("com.samsung.MEDIA_SCAN", Uri.parse("file:///mnt/sdcard")),
                            new UserHandle(pi.id));
                    Log.d(TAG,"Media scanner triggered for " + pi.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"Unable to trigger media scanner ");
        }
    }

    /*
     * When the source and destination paths are the same and the source lies on a removable or non-emulated storage,
     * the destination path is rewritten to point below /mnt/sdcard.
     */
    private String changeExtSdPath(String srcFilePath, String destFilePath) {

        // Example: src and dest both "/storage/usb1/x/y.txt" match neither of the first two
        // checks, so the text after the volume name, "/x/y.txt", is appended to give
        // "/mnt/sdcard/x/y.txt"; a path on "/storage/extSdCard/DCIM" becomes "/mnt/sdcard/DCIM".
        Log.d(TAG,"Start of " + "changeExtSdPath()");
        String retFilePath = destFilePath;
        try {
            if (srcFilePath.equals(destFilePath)) {
                String EXT_SD_PATH = getExternalStoragePath();

                if (srcFilePath.contains(EXT_SD_PATH)) {
                    // The external path is treated as a regular expression anchored at the start,
                    // so a path that merely contains it further in is returned unchanged.
                    retFilePath = srcFilePath.replaceFirst("^" + EXT_SD_PATH, "/mnt/sdcard");
                } else if (srcFilePath.contains("/storage/extSdCard")) {
                    retFilePath = srcFilePath.replaceFirst("^/storage/extSdCard", "/mnt/sdcard");
                } else if (!srcFilePath.contains("/storage/emulated/") && srcFilePath.contains("/storage/")) {
                    // Non-emulated storage: drop the volume name after /storage/
                    retFilePath = "/mnt/sdcard" + srcFilePath.substring(srcFilePath.indexOf("/", "/storage/".length()), srcFilePath.length());
                }
            }
        } catch (NullPointerException npe) {
            // A null source path ends up here and the destination is returned as given.
            npe.printStackTrace();
            Log.d(TAG,"changeExtSdPath(): npe has occured");
        }
        return retFilePath;
    }

    /**
     * Falls back to "/mnt/extSdCard" when no volume qualifies; when several removable volumes
     * report subsystem "sd", the last one in the volume list wins.
     */
    private String getExternalStoragePath() {

        String path = "/mnt/extSdCard";
        StorageManager mStorageManager = (StorageManager) this.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        StorageVolume storageVolume = null;
        for (int i = 0; i < storageVolumes.length; i++) {
            storageVolume = storageVolumes[i];

            if (VendorMembers.getSubSystem(storageVolume) != null) {
                String mStoragePath = storageVolume.getPath();

                if (storageVolume.isRemovable() && (VendorMembers.getSubSystem(storageVolume)).equals("sd")) {
                    Log.d(TAG,"extSD path " + mStoragePath);
                    path = mStoragePath;
                }
            }
        }
        return path;

    }

    /**
     * For a move, exactly one side must be the owner and the other an existing persona: with owner
     * 0 and persona 100 existing, 0 to 100 and 100 to 0 pass, while 100 to 101 and 0 to 0 fail. A
     * copy only needs both ids to be non-negative.
     */
    boolean isContainerIdIsValid(int srcContainerId, int destContainerId, boolean isMoveOperation) {

        boolean result = false;
        if (isMoveOperation) {
            if (srcContainerId == destContainerId || srcContainerId < 0 || destContainerId < 0) { // checking for containerId

                return result;

            } else {
                switch (srcContainerId) {
                      case UserHandle.USER_OWNER:
                           if (!mPm.exists(destContainerId) || srcContainerId != UserHandle.USER_OWNER)
                               return result;

                           break;
                      default:
                          /* If the src is persona, it must exist and the dest must be the owner. */
                          if (!mPm.exists(srcContainerId) || destContainerId != UserHandle.USER_OWNER || !mPm.exists(srcContainerId))
                              return result;

                          break;
                }

            }
        } else {
            if (srcContainerId < 0 || destContainerId < 0) {
                return result;
            }
        }
        return true;
    }

    /**
     * Maps both the raw failure codes set in fileOperation and the codes returned by
     * FileUtils.getErrorCodeMatch to string resources; any code not listed, such as -2 or 6,
     * yields the UNDEFINED text, and a failed resource lookup yields "General error".
     */
    public String getErrorMessage(int errorId) throws RemoteException {

        int resourceId = 0;
        switch (errorId) {
              case 0:
                     resourceId = R.string.SUCCESS;
                     break;
              case -1000001:
              case 12:
                     resourceId = R.string.REGISTRATION_EXCEPTION;
                     break;
              case -1000000:
              case 11:
                     resourceId = R.string.POLICY_NOT_ALLOWED;
                     break;
              case -28:
              case 8:
                     resourceId = R.string.ENOSPC;
                     break;

              default:
                     resourceId = R.string.UNDEFINED;
                     break;
        }
        String s;
        try {
            if (resourceId == R.string.REGISTRATION_EXCEPTION) {
                // Uses the container name saved by the last failed state check, which may be null
                // if the user info could not be read.
                s = mContext.getResources().getString(resourceId, mCurrentInvalidKnoxName);
            } else {
                s = mContext.getResources().getString(resourceId);
            }
        } catch (Exception e) {
            Log.d(TAG,"getErrorMessage(): cannot get error resource for resourceId=" + resourceId + "; message: " + e.getMessage());
            s = "General error";
        }
        return s;
    }

    // self defined function to check the container is valid (exists,not deleting,not superlocked)
    private boolean isContainerStateIsValid(int moveToDstCId) {

        // Only the destination is checked by callers; the owner always passes, and a persona
        // passes only if it has info and is not super-locked, partially created, marked for
        // removal, deleting or creating, in that order of checks.
        boolean result = true;
        if (moveToDstCId == UserHandle.getUserId(UserHandle.USER_OWNER)) {
            Log.d(TAG,"Move to Personal mode. return true");
        } else {
            PersonaInfo info = mPm.getPersonaInfo(moveToDstCId);
            if (info == null) {
                Log.d(TAG,"Can't get a persona info. moveToDstCId = " + moveToDstCId);
                result = false;
            } else {
                if (mPm.getStateManager(moveToDstCId).inState(PersonaState.SUPER_LOCKED)) {
                    Log.d(TAG,"Persona is superlocked");
                    result = false;
                } else if (info.partial) {
                    Log.d(TAG,"Persona is partially created");
                    result = false;
                } else if (info.removePersona) {
                    Log.d(TAG,"Persona is removed");
                    result = false;
                } else if (!(mPm.getStateManager(moveToDstCId).inState(PersonaState.DELETING)) && !(mPm.getStateManager(moveToDstCId).inState(PersonaState.CREATING))) // valid only when neither deleting nor creating
                {
                    Log.d(TAG,"Persona state is valid for moving files");
                } else {
                    Log.d(TAG,"Persona state is invalid for moving files ");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Takes persona info from the source when it exists as a persona, else from the destination; a
     * user-managed container skips the policy lookup entirely.
     */
    boolean isMoveFilesAllowed(int srcContainerId, int destContainerId) {
        PersonaInfo pi = null;
        if (mPm != null) {
            if (mPm.exists(srcContainerId)) {
                pi = mPm.getPersonaInfo(srcContainerId);
            } else {
                pi = mPm.getPersonaInfo(destContainerId);
            }
        }
        if (pi != null && pi.isUserManaged) {
            Log.d(TAG,"isMoveFilesAllowed : user managed container. return true");
            return true;
        }

        boolean ret = false;
        // The two defaults differ on purpose of the policy direction: owner to container starts
        // allowed and only an explicit policy false denies it, while container to owner starts
        // denied and needs the policy to return true.
        boolean retToKnox = true;
        boolean retToOwner = false;

        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        switch (srcContainerId) {
              case UserHandle.USER_OWNER:
                     try { // personal to persona
                           KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(mContext, destContainerId);
                           if (containerMgr != null) {
                               RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                               if (rcpPolicy != null) {
                                   retToKnox = rcpPolicy.isMoveFilesToContainerAllowed();
                               }
                           }
                     } catch (SecurityException e) {
                         Log.d(TAG,"isMoveFilesAllowed : SecurityException occured");
                         retToKnox = true; // on security exception, still allow move
                     } catch (NullPointerException e) {
                         Log.d(TAG,"isMoveFilesAllowed : NullPointerException occured");
                         retToKnox = true; // on null pointer, still allow move
                     }
                     Log.d(TAG,"isMoveFilesAllowed : retToKnox = " + Boolean.toString(retToKnox));
                     ret = retToKnox;
                     break;

              default:
                     // Any source that is neither the owner nor an existing persona is denied.
                     if (mPm != null && mPm.exists(srcContainerId)) // persona to personal
                     {
                         try {
                             KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(mContext, srcContainerId);

                             RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                             retToOwner = rcpPolicy.isMoveFilesToOwnerAllowed();
                         } catch (SecurityException e) {
                             Log.d(TAG,"isMoveFilesAllowed : SecurityException occured");
                             retToOwner = false; // on security exception, do not allow move
                         } catch (NullPointerException e) {
                               Log.d(TAG,"isMoveFilesAllowed : NullPointerException occured");
                               retToOwner = false; // on null pointer, do not allow move
                         }
                         Log.d(TAG,"isMoveFilesAllowed : retToOwner = " + Boolean.toString(retToOwner));
                         ret = retToOwner;
                     } else {
                         Log.d(TAG,"isMoveFilesAllowed : End of function. Return false");
                     }
                     break;
        }
        return ret;
    }

    /**
     * True only between the owner and a Secure Folder in either direction, which lets
     * fileOperation bypass its file name check; a missing persona service always gives false.
     */
    private boolean canSkipApkFile(int srcContainerId, int destContainerId) {

        boolean result = false;
        if (mPm != null) {
            // 1.Personal to SecureFolder and 2.SecureFolder to Personal
            if (srcContainerId == UserHandle.USER_OWNER && PersonaManager.isSecureFolderId(destContainerId)
                        || (PersonaManager.isSecureFolderId(srcContainerId) && destContainerId == UserHandle.USER_OWNER)) {
                Log.d(TAG,"canSkipApkFile : true");
                result = true;
            }
        }

        return result;
    }

    /**
     * Worker for one session: it works on its own copies of the path lists, and its running byte
     * totals drive the progress percentages passed to the callback.
     */
    private class FileOperationTask extends Thread {

        private boolean mIsMoveOperation = true;
        private boolean mIsCanceled = false;
        private long mSessionId = 0;
        /**
         * Sum of all source sizes, used as the denominator for every percentage; when it is 0 no
         * progress is reported.
         */
        long TotalFileSize = 0;
        /**
         * Bytes of the files already processed in this session, counted whether each file
         * succeeded or not.
         */
        long TotalMoveSize;

        int mSrcContainerId = 0;
        ArrayList<String> mSrcFilePaths = null;
        int mDestContainerId = 0;
        ArrayList<String> mDestFilePaths = null;

        IRCPInterfaceCallback mCallback = null;

        public FileOperationTask(int srcContainerId, List<String> srcFilePaths, int destContainerId, List<String> destFilePaths, boolean isMoveOperation, IRCPInterfaceCallback callback) {

            Log.d(TAG,"FileOperationTask Constructor");
            this.mSrcContainerId = srcContainerId;
            this.mSrcFilePaths = new ArrayList<String>(srcFilePaths);
            this.mDestContainerId = destContainerId;
            this.mDestFilePaths = new ArrayList<String>(destFilePaths);
            this.mIsMoveOperation = isMoveOperation;
            mCallback = callback;
        }

        /**
         * The flag is checked before each file and after each successful chunk.
         */
        public void cancel() {
            this.mIsCanceled = true;
        }

        public void setSessionId(long sessionId) {
            Log.d(TAG,"setSessionId sessionID:" + sessionId);
            this.mSessionId = sessionId;
        }

        @Override
        public void run() {
            Log.d(TAG,"FileOperationTask , run()");
            int successCnt = 0;

            // Descending order so that files inside a sub directory are handled before the directory itself;
            // each destination keeps the place of its source
            ArrayList<String> srcOrder = new ArrayList<String>(mSrcFilePaths);
            ArrayList<String> destOrder = new ArrayList<String>(mDestFilePaths);
            // Sorting descending puts "/a/b.txt" ahead of "/a". With sources ["/a", "/a/b.txt"]
            // and destinations ["/x", "/x/b.txt"], the sorted sources take destinations
            // ["/x/b.txt", "/x"]; nulling each matched slot makes duplicate source paths map to
            // distinct original positions.
            Collections.sort(mSrcFilePaths, Collections.reverseOrder());
            for (int i = 0; i < mSrcFilePaths.size(); i++) {
                int from = srcOrder.indexOf(mSrcFilePaths.get(i));
                srcOrder.set(from, null);
                mDestFilePaths.set(i, destOrder.get(from));
            }

            // For moves this is the first rewrite of the destinations; for copies it repeats the
            // one done in onStartCommand.
            for (int i = 0; i < mSrcFilePaths.size(); i++) {
                String srcPath = mSrcFilePaths.get(i);
                String destPath = mDestFilePaths.get(i);
                String chDestPath = changeExtSdPath(srcPath, destPath);
                mDestFilePaths.set(i, chDestPath);
            }

            TotalFileSize = FileUtils.getTotalFileSize(this.mSrcFilePaths);
            TotalMoveSize = 0;
            Log.d(TAG," TotalFileSize : " + TotalFileSize);

            for (int i = 0; i < mSrcFilePaths.size(); i++) {
                String srcPath = mSrcFilePaths.get(i);
                String destPath = mDestFilePaths.get(i);

                // After cancellation the remaining files are skipped without any per-file
                // callback, but the loop still runs to the end so completion is reported.
                if (this.mIsCanceled == true) {
                    Log.d(TAG," process cancel intent: in 'for' loop ");
                } else {
                    try {
                        // Directories always return false here, so successCnt counts only regular
                        // files that finished without error; a RemoteException from a callback
                        // also counts as not successful and the next file is still tried.
                        if (fileOperation(mSrcContainerId, srcPath, mDestContainerId, destPath, mIsMoveOperation, mCallback)) {
                            successCnt++;
                        }
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                }
            }
            Log.d(TAG," onComplete : successCnt : " + successCnt);
            try {
                // short delay before notifying completion
                SystemClock.sleep(1000);
                // notify File operation Complete
                if (mCallback != null) {
                    // The completion report carries the source list in its sorted order, not the
                    // order the caller sent.
                    mCallback.onComplete(mSrcFilePaths, mDestContainerId, successCnt);
                }
                // rescan media in the destination container
                mContext.sendBroadcastAsUser(new Intent("com.samsung.MEDIA_SCAN", Uri.parse("file:///mnt/sdcard")), new UserHandle(mDestContainerId));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            synchronized (mSessionMap) {
                Log.d(TAG,"FileOperationTask -- > run()," + "mSessionMap keySet : " + String.valueOf(mSessionMap.keySet()));
                // Removes this session's entry, which a cancel may already have removed, and stops
                // the service once no other session remains.
                mSessionMap.remove(mSessionId);
                Log.d(TAG,"FileOperationTask -- > run(), " + "mSessionMap.size : " + mSessionMap.size());
                if (mSessionMap.isEmpty()) {
                    Log.d(TAG,"FileOperationTask -- > run(), stopSelf() ");
                    stopSelf();
                }
            }
        }

        /**
         * Validation runs in order and each check only applies while retCode is still 0: bad ids
         * give -2, an unusable destination gives -1000001 and records its name, and a move refused
         * by policy gives -1000000. Any such code skips the transfer and falls through to the
         * failure report at the end.
         */
        private boolean fileOperation(int srcContainerId, String srcFilePath, int destContainerId, String destFilePath, boolean isMoveOperation, IRCPInterfaceCallback callback) throws RemoteException {
            int retCode = 0;
            boolean isSuccess;
            if (isContainerIdIsValid(srcContainerId, destContainerId, isMoveOperation) == false) {
                Log.d(TAG,"fileOperation() containerID is not valid");
                retCode = -2;
            }
            if (retCode == 0 && isContainerStateIsValid(destContainerId) == false) {
                Log.d(TAG,"fileOperation() container state is not valid");
                UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                PersonaInfo destInfo = mPm.getPersonaInfo(destContainerId);
                if (destInfo != null) {
                    UserInfo ui = um.getUserInfo(destInfo.id);
                    if (ui != null) {
                        mCurrentInvalidKnoxName = ui.name;
                    }
                }
                retCode = -1000001;
            }
            // policy integration
            if (retCode == 0 && isMoveOperation && isMoveFilesAllowed(srcContainerId, destContainerId) == false) {
                Log.d(TAG,"fileOperation() policy is denied");
                retCode = -1000000;
            }
            if (retCode == 0) {
                File srcFile = new File(srcFilePath);
                if (srcFile.isDirectory()) {
                    // A directory is created at the source path translated for the destination
                    // container rather than at the requested destination; a creation failure is
                    // only logged, and for a move the outcome of deleting the source decides
                    // between done and fail code 3.
                    String tDestFilePath = PathTranslator.getRealPath(srcFilePath, destContainerId);
                    if (mRCPManager.copyFile(srcContainerId, srcFilePath, destContainerId, tDestFilePath) != 0) {
                        Log.d(TAG,"create dir failed : " + tDestFilePath);
                    }
                    if (!isMoveOperation || mRCPManager.deleteFile(srcFilePath, srcContainerId)) {
                        Log.d(TAG," remove dir success: " + srcFilePath);
                        if (callback != null) {
                            callback.onDone(srcFilePath, destContainerId);
                        }
                    } else {
                        Log.d(TAG," remove dir failed: " + srcFilePath);
                        if (callback != null) {
                            callback.onFail(srcFilePath, destContainerId, 3);
                        }
                    }
                    // Returns before the shared result handling, so directories never trigger
                    // cancelCopyChunks and never count as successes.
                    return false;
                } else {
                    // Example: "/mnt/sdcard/DCIM/a.apk" gives folder "/mnt/sdcard/DCIM" and name
                    // "a.apk".
                    int lastindex = srcFilePath.lastIndexOf("/");
                    String srcFolderPath = srcFilePath.substring(0, lastindex);
                    String srcFileName = srcFilePath.substring(lastindex + 1, srcFilePath.length());
                    Log.d(TAG," srcFolderPath : " + srcFolderPath + "; srcFileName : " + srcFileName);

                    // A name rejected by FileUtils.isAllowedFileName fails with code 5, unless the
                    // transfer is between the owner and a Secure Folder.
                    if (canSkipApkFile(srcContainerId, destContainerId) == false && FileUtils.isAllowedFileName(srcFileName) == false) {
                        if (callback != null) {
                            callback.onFail(srcFilePath, destContainerId, 5);
                        }
                        return false;
                    }

                    if (srcFile.getAbsoluteFile().exists() == false) {
                        Log.d(TAG," srcFile is not Exist!! File Move Fail!! : " + srcFilePath);
                        if (callback != null) {
                            callback.onFail(srcFilePath, destContainerId, 6); // File not exist
                        }
                        return false;
                    }

                    // currentTotalMoveSize starts from the bytes of files already processed so
                    // progress spans the whole session; each chunk request covers 819200 bytes.
                    long currentFileSize = srcFile.length();
                    long currentTotalMoveSize = TotalMoveSize;
                    long newOffset = 0;
                    final int bufferSize = 800 * 1024;
                    try {
                        // A 2,000,000-byte file is sent at offsets 0, 819200 and 1638400, and the
                        // loop ends when the offset passes the size; an 819200-byte file stops
                        // after one chunk when the offset equals the size; an empty file still
                        // gets one request at offset 0.
                        while (newOffset <= currentFileSize) {
                            if ((currentFileSize != 0) && (newOffset == currentFileSize)) {
                                Log.d(TAG,"file moving is already done in empd. stop moving now");
                                break;
                            }
                            retCode = mRCPManager.copyChunks(srcContainerId, srcFilePath, destContainerId, destFilePath, newOffset, bufferSize, mSessionId, isMoveOperation);
                            Log.d(TAG,"fileOperation() : retCode from epmd = " + retCode);
                            if (retCode != 0) {
                                // The raw code from copyChunks is translated by
                                // FileUtils.getErrorCodeMatch before it is logged and reported.
                                retCode = FileUtils.getErrorCodeMatch(retCode);
                                Log.d(TAG,"From moveFiles():" + "fileOperation(): retCode=" + retCode + "; message=" + getErrorMessage(retCode));
                                break;
                            } else if (this.mIsCanceled == true) {
                                  // The cancel flag is only looked at after a chunk succeeded, and
                                  // code 2 then reports the file as failed.
                                  retCode = 2;
                                  break;
                            }

                            newOffset = newOffset + bufferSize;
                            // Adds a full chunk even when the last one is partial, so the ratio
                            // can exceed 1: with one 2,000,000-byte file the reports are 40, 81
                            // and then 122 capped to 100.
                            currentTotalMoveSize += bufferSize;

                            if (TotalFileSize != 0) {
                                int percentage = (int) (((double) currentTotalMoveSize / TotalFileSize) * 100);
                                if (percentage > 100) {
                                    percentage = 100;
                                }

                                if (callback != null) {
                                    callback.onProgress(srcFilePath, destContainerId, percentage);
                                }
                            }
                        }
                    } catch (RemoteException re) {
                        // A RemoteException from copyChunks or from the progress callback ends
                        // this file with code 10; any other exception gives code 7.
                        retCode = 10;
                        re.printStackTrace();
                        Log.d(TAG,"File move fail with RemoteException for: " + srcFilePath);
                    } catch (Exception e) {
                        retCode = 7;
                        e.printStackTrace();
                        Log.d(TAG,"File move fail with Exception for: " + srcFilePath);
                    }
                    // The whole file size is added even after a failure or cancel, so later
                    // percentages still count this file as processed.
                    TotalMoveSize += currentFileSize;
                }
            }
            if (retCode == 0) {
                if (TotalFileSize != 0) {
                    // On success the final percentage for this file is recomputed from real sizes
                    // rather than chunk counts.
                    int percentage = (int) (((double) TotalMoveSize / TotalFileSize) * 100);
                    if (percentage > 100) {
                        percentage = 100;
                    }
                    Log.d(TAG,"End...  TotalMoveSize / TotalFileSize : " + TotalMoveSize + " / " + TotalFileSize + " percentage : " + percentage + " %");
                    if (callback != null) {
                        callback.onProgress(srcFilePath, destContainerId, percentage);
                    }
                }
            } else {
                try {
                    // If there is an error, cancel the pending chunk copy for this session
                    mRCPManager.cancelCopyChunks(mSessionId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.d(TAG,"fileMove() cancelCopyChunks fail with RemoteException for: " + srcFilePath);
                }
            }
            // Exactly one of onDone or onFail is sent per regular file that reaches this point,
            // with onFail carrying the final retCode.
            isSuccess = (retCode == 0) ? true : false;
            if (isSuccess) {
                if (callback != null) {
                    callback.onDone(srcFilePath, destContainerId);
                }
            } else {
                if (callback != null) {
                    callback.onFail(srcFilePath, destContainerId, retCode);
                }
            }
            Log.d(TAG,(isSuccess ? "File Move Success" : "File Move Failed") + "; retCode=" + retCode + "; srcPath=" + srcFilePath);

            return isSuccess;
        }
    }

}
