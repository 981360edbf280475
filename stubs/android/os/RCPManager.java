package android.os;

import android.app.Command;
import android.content.Context;
import android.content.CustomCursor;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device framework's RCPManager, the system bridge between the owner and the
 * containers. One file system stands for every user here, so copies and deletes are done on this
 * machine's files as given. Data exchanged with another user is kept for that user in
 * {@link #exchanged}.
 */
public class RCPManager {
    public static final Map<Integer, List<Bundle>> exchanged = new HashMap<Integer, List<Bundle>>();
    private static final Map<Long, String[]> sChunkSessions = new HashMap<Long, String[]>();

    private final Context mContext;

    public RCPManager(Context context) {
        mContext = context;
    }

    public static synchronized void reset() {
        exchanged.clear();
        sChunkSessions.clear();
    }

    /** Starts the command's launch intent (the intent, else its uri, else the package's launcher). */
    public void executeCommandForPersona(Command command) {
        Intent launch = command.intent;
        try {
            if (launch == null && command.uri != null) {
                launch = Intent.parseUri(command.uri, 0);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (launch == null && command.packageToLaunch != null) {
            launch = mContext.getPackageManager().getLaunchIntentForPackage(command.packageToLaunch);
        }
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivityAsUser(launch, new UserHandle(command.personaId));
        }
    }

    /** Hands a container's shortcut request to the owner's shortcut service, as the bridge does. */
    public void handleShortcut(int userId, String packageName, String label, Bitmap icon, String uri,
            String createOrRemove) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.knox.rcp.components",
                "com.samsung.knox.rcp.components.remoteshortcut.RCPRemoteShortcutProvider");
        intent.putExtra("userId", userId);
        intent.putExtra("packageName", packageName);
        intent.putExtra("packageLabel", label);
        intent.putExtra("shortcutIcon", icon);
        intent.putExtra("shortcutIntentUri", uri);
        intent.putExtra("createOrRemove", createOrRemove);
        mContext.startService(intent);
    }

    /**
     * Keeps the data sent to the target user. Answers "result" "true" when it holds a raw contact
     * and its data; a target that is neither the owner nor a container gets no answer.
     */
    public Bundle exchangeData(Context context, int target, Bundle data) throws RemoteException {
        if (!(data.getParcelable("rawContact") instanceof CustomCursor)
                || !(data.getParcelable("contactData") instanceof CustomCursor)
                || (target != UserHandle.USER_OWNER && !new PersonaManager(context).exists(target))) {
            return null;
        }
        synchronized (RCPManager.class) {
            List<Bundle> kept = exchanged.get(target);
            if (kept == null) {
                kept = new ArrayList<Bundle>();
                exchanged.put(target, kept);
            }
            kept.add(new Bundle(data));
        }
        Bundle result = new Bundle();
        result.putString("result", "true");
        return result;
    }

    /** Copies [offset, offset + size) of the file; a move drops the source after its last chunk. */
    public int copyChunks(int srcUserId, String srcPath, int destUserId, String destPath, long offset,
            int size, long sessionId, boolean isMove) throws RemoteException {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.isFile()) {
            return -2;
        }
        synchronized (RCPManager.class) {
            sChunkSessions.put(sessionId, new String[] {srcPath, destPath});
        }
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
                RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
            if (offset == 0) {
                out.setLength(0);
            }
            byte[] buffer = new byte[(int) Math.max(0, Math.min(size, in.length() - offset))];
            in.seek(offset);
            in.readFully(buffer);
            out.seek(offset);
            out.write(buffer);
        } catch (IOException e) {
            return -5;
        }
        if (isMove && offset + size >= src.length()) {
            src.delete();
        }
        return 0;
    }

    /** Drops what a session copied of a file it had not finished. */
    public void cancelCopyChunks(long sessionId) throws RemoteException {
        String[] paths;
        synchronized (RCPManager.class) {
            paths = sChunkSessions.remove(sessionId);
        }
        if (paths != null && new File(paths[0]).exists()) {
            new File(paths[1]).delete();
        }
    }

    /** Makes the destination folder of a folder, or copies a file whole. */
    public int copyFile(int srcUserId, String srcPath, int destUserId, String destPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (src.isDirectory()) {
            return dest.isDirectory() || dest.mkdirs() ? 0 : -1;
        }
        try {
            java.nio.file.Files.copy(src.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Deletes a file or an empty folder. */
    public boolean deleteFile(String path, int userId) {
        return new File(path).delete();
    }
}
