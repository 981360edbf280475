/*
 * Turns moveFiles and cancel into ACTION_FILE_OPERATIONS service starts aimed at
 * FileOperationsHandler, each carrying a task and a session id. moveFiles takes the next id from a
 * process-wide counter starting at 1, and it keeps the destination user for getErrorMessage.
 * getErrorMessage maps the error codes to string resources found by name.
 */
package android.content;

import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserManager;
import android.content.pm.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device framework's RCP interface, doing the bridge's part of a file move: it
 * hands the request to the app's FileOperationsHandler (action ACTION_FILE_OPERATIONS) with the
 * task, the users, the paths, a new session id and the caller's callback in a Messenger.
 */
public class IRCPInterface {
    private static final AtomicLong sLastSessionId = new AtomicLong();
    private final Context mContext;
    private int mDestinationUserId;

    public IRCPInterface(Context context) {
        mContext = context;
    }

    public long moveFiles(int srcUserId, List<String> srcPaths, int destUserId, List<String> destPaths,
            IRCPInterfaceCallback callback) throws RemoteException {
        long sessionId = sLastSessionId.incrementAndGet();
        mDestinationUserId = destUserId;
        Bundle bundle = new Bundle();
        bundle.putString("task", "TASK_MOVE_FILES");
        bundle.putInt("srcContainerId", srcUserId);
        bundle.putInt("destContainerId", destUserId);
        bundle.putStringArrayList("srcFilePaths", new ArrayList<String>(srcPaths));
        bundle.putStringArrayList("destFilePaths", new ArrayList<String>(destPaths));
        bundle.putParcelable("callBackMessenger", new Messenger(callback.asBinder()));
        startFileOperations(bundle, sessionId);
        return sessionId;
    }

    public void cancel(long sessionId) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("task", "TASK_CANCEL_FILE_OPERATION");
        startFileOperations(bundle, sessionId);
    }

    private void startFileOperations(Bundle bundle, long sessionId) {
        bundle.putLong("sessionId", sessionId);
        Intent intent = new Intent("com.sec.knox.bridge.service.ACTION_FILE_OPERATIONS");
        intent.setClassName("com.samsung.knox.rcp.components",
                "com.sec.knox.bridge.handlers.FileOperationsHandler");
        intent.putExtras(bundle);
        mContext.startService(intent);
    }

    /** The app's message for an error code of a file move; names the destination when it is invalid. */
    public String getErrorMessage(int errorCode) throws RemoteException {
        String name;
        switch (errorCode) {
            case 0:
                name = "SUCCESS";
                break;
            case -1000001:
            case 12:
                UserInfo user = ((UserManager) mContext.getSystemService(Context.USER_SERVICE))
                        .getUserInfo(mDestinationUserId);
                return message("REGISTRATION_EXCEPTION", user == null ? null : user.name);
            case -1000000:
            case 11:
                name = "POLICY_NOT_ALLOWED";
                break;
            case -28:
            case 8:
                name = "ENOSPC";
                break;
            default:
                name = "UNDEFINED";
                break;
        }
        return message(name);
    }

    private String message(String name, Object... args) {
        return mContext.getString(mContext.getResources().getIdentifier(name, "string",
                "com.samsung.knox.rcp.components"), args);
    }
}
