/*
 * Tests the file move flow. Files are written under a temporary folder laid out as
 * storage/emulated/<user>/Download. A move starts either from the chooser broadcast or by opening
 * MoveToKnoxActivity directly, and complete() runs the file operations service it hands work to,
 * then joins that service's worker threads. Outcomes are checked on disk, in the latest toast, in
 * the progress notification and in the per-user media-scan broadcasts. Held swaps the callback
 * Messenger in the next started service's intent, which lets a test pause the worker mid-transfer
 * to inspect the notification or press cancel. setUp provides the owner plus containers 100
 * "Workspace" and 101 "Second".
 */
package com.sec.knox.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IRCPInterfaceCallback;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.Messenger;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.knox.rcp.components.R;
import com.samsung.knox.rcp.components.host.Host;
import com.sec.knox.bridge.activity.MoveToKnoxActivity;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.bridge.handlers.FileOperationsHandler;
import com.sec.knox.bridge.handlers.MoveToHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoveFilesTest {
    /**
     * Each test gets a fresh root that JUnit deletes afterwards, so files cannot carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.start();
        Host.addContainer(100, "Workspace");
        Host.addContainer(101, "Second");
    }

    /** A file of the given user's storage, with the given text (null: not created). */
    private String file(int user, String name, String text) throws Exception {
        // For example, user 100 and "a.txt" give <tmp>/storage/emulated/100/Download/a.txt. With
        // null text, nothing is created on disk, which is how destinations are made.
        File file = new File(tmp.getRoot(), "storage/emulated/" + user + "/Download/" + name);
        if (text != null) {
            // Files.write does not create missing directories, so the parents are made first.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static ArrayList<String> list(String... paths) {
        // The list is a mutable ArrayList because putStringArrayListExtra requires one;
        // list((String) null) gives a one-element list holding null.
        return new ArrayList<String>(Arrays.asList(paths));
    }

    private static Intent move(int dst, String name, ArrayList<String> src, ArrayList<String> dest) {
        // Moves to personal mode pass -1 and a null name.
        return new Intent(Host.app(), MoveToKnoxActivity.class).putStringArrayListExtra("srcFilePaths", src)
                .putStringArrayListExtra("dstFilePaths", dest).putExtra("moveToDstCId", dst).putExtra("mMoveToDstName", name);
    }

    private static MoveToKnoxActivity open(Intent intent) {
        // setup drives the activity to resumed; returning it lets tests check whether it is
        // already finishing.
        return Robolectric.buildActivity(MoveToKnoxActivity.class, intent).setup().get();
    }

    /** Runs the file operations the bridge handed on and waits for their worker; returns the toast. */
    private static String complete() throws Exception {
        Host.runStartedServices();
        // Worker threads are found by class-name suffix among all live threads. Each is joined for
        // at most 10 s, and if none is alive, nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("FileOperationTask")) {
                thread.join(10000);
            }
        }
        // Callbacks the worker posted to the main looper run here, so the result toast exists
        // before it is read.
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Stands between the bridge and the handler: the handler's worker waits in the n-th call of
     * the callback method until released.
     */
    private static class Held extends IRCPInterfaceCallback.Stub {
        /**
         * reached opens when the worker enters the held call, and release lets that call continue.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        private final IRCPInterfaceCallback mReal;
        private final String mMethod;
        /**
         * This count is decremented on each call of mMethod. With nth 2 for onProgress, the first
         * progress call passes and the second one blocks.
         */
        private int mCalls;

        Held(String method, int nth) {
            // peek, not get, leaves the service intent queued for await() to run. Held must
            // therefore be built after the move has started the service and before the services
            // are run.
            Intent operation = shadowOf(Host.app()).peekNextStartedService();
            mReal = IRCPInterfaceCallback.Stub.asInterface(
                    operation.<Messenger>getParcelableExtra("callBackMessenger").getBinder());
            // Once the Messenger is replaced, the handler calls this stub, which forwards every
            // call to mReal after any hold.
            operation.putExtra("callBackMessenger", new Messenger(this));
            mMethod = method;
            mCalls = nth;
        }

        private void hold(String method) {
            // mCalls reaches zero exactly once; later matching calls drive it negative and are not
            // held.
            if (method.equals(mMethod) && --mCalls == 0) {
                reached.countDown();
                try {
                    // The 10 s bound keeps a worker whose release never comes from blocking
                    // forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the worker thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }

        void await() throws Exception {
            // Runs the queued services, fails if the worker does not reach the held call within 10
            // s, then applies the UI updates posted so far.
            Host.runStartedServices();
            assertTrue(reached.await(10, TimeUnit.SECONDS));
            Host.idle();
        }

        @Override
        public void onComplete(List<String> src, int user, int count) throws RemoteException {
            hold("onComplete");
            mReal.onComplete(src, user, count);
        }

        @Override
        public void onDone(String src, int user) throws RemoteException {
            mReal.onDone(src, user);
        }

        @Override
        public void onFail(String src, int user, int code) throws RemoteException {
            mReal.onFail(src, user, code);
        }

        @Override
        public void onProgress(String src, int user, int progress) throws RemoteException {
            hold("onProgress");
            mReal.onProgress(src, user, progress);
        }
    }

    private static void later() {
        // Advancing the main looper by one second runs delayed posts, such as the activity
        // finishing and the notification being cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void moveToChosenContainerFromOwner() throws Exception {
        String src = file(0, "a.txt", "hello");
        String dst = file(100, "a.txt", null);
        // After the rename, the notification title and the toast use "My Work", not the name given
        // in setUp.
        PersonaManager.renamePersona(100, "My Work");
        // KNOXNAME 1 resolves to container 100, as the moveToDstCId check shows; in the chooser
        // test, 2 resolves to 101.
        Host.broadcast(new Intent("com.sec.knox.bridge.movetoknox.chooser").putExtra("moveToFor", "File")
                .putStringArrayListExtra("srcFilePaths", list(src)).putStringArrayListExtra("dstFilePaths", list(dst))
                .putExtra("KNOXNAME", 1));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(100, started.getIntExtra("moveToDstCId", -1));
        MoveToKnoxActivity activity = open(started);
        // The worker is held in its first onComplete, so notification 105 shows its finished state
        // before the activity reacts.
        Held held = new Held("onComplete", 1);
        held.await();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated into a FrameLayout so its text views can be
        // read.
        View noti = shadowOf(nm).getNotification(105).contentView.apply(Host.app(), new FrameLayout(Host.app()));
        assertEquals("Move to My Work", text(noti, R.id.noti_title));
        assertEquals("100%", text(noti, R.id.percentage));
        assertEquals("( 1 / 1 )", text(noti, R.id.total_count));

        held.release.countDown();
        complete();
        assertEquals("hello", read(dst));
        assertFalse(new File(src).exists());
        later();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(nm).size());
        assertEquals("1 item moved to My Work.", ShadowToast.getTextOfLatestToast());
        // A media scan is broadcast to both the destination user and the owner, whose file was
        // removed.
        assertEquals("com.samsung.MEDIA_SCAN",
                shadowOf(Host.app()).getBroadcastIntentsForUser(new UserHandle(100)).get(0).getAction());
        assertEquals("com.samsung.MEDIA_SCAN",
                shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER).get(0).getAction());
    }

    @Test
    public void moveFromContainerToPersonalMode() throws Exception {
        String a = file(100, "a.txt", "A");
        String b = file(100, "b.txt", "B");
        Host.runAs(100);
        // Two files leave container 100 for personal mode; the sources are deleted once they are
        // moved.
        open(move(-1, null, list(a, b), list(file(0, "a.txt", null), file(0, "b.txt", null))));
        assertEquals("2 items moved to Personal mode.", complete());
        later();
        assertEquals("B", read(file(0, "b.txt", null)));
        assertFalse(new File(a).exists());
        // Destinations that sort otherwise than their sources: each file still goes to its own.
        open(move(-1, null, list(file(100, "e.txt", "E"), file(100, "f.txt", "F")),
                list(file(0, "Work/e.txt", null), file(0, "Home/f.txt", null))));
        complete();
        assertEquals("E", read(file(0, "Work/e.txt", null)));
        assertEquals("F", read(file(0, "Home/f.txt", null)));

        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.KOREAN);
        try {
            open(move(-1, null, list(file(100, "c.txt", "C")), list(file(0, "c.txt", null))));
            // As with contacts, the Korean locale gives the plural wording for a count of 1.
            assertEquals("1 items moved to Personal mode.", complete());
        } finally {
            Locale.setDefault(saved);
        }
        Host.addContainer(150, "Secure Folder").isSecureFolder = true;
        Host.runAs(150);
        open(move(-1, null, list(file(150, "d.txt", "D")), list(file(0, "d.txt", null))));
        // Leaving a Secure Folder container is worded "removed from".
        assertEquals("1 item removed from Secure Folder.", complete());
    }

    @Test
    public void chooserCanNameTheSecondContainerAndListThePathsInFiles() throws Exception {
        String src = file(0, "a.txt", "hello");
        String dst = file(101, "a.txt", null);
        // With isFileCreated set, the paths are read from these list files, one path per line,
        // instead of from the list extras.
        File srcList = tmp.newFile("src.list");
        File dstList = tmp.newFile("dst.list");
        Files.write(srcList.toPath(), Arrays.asList(src));
        Files.write(dstList.toPath(), Arrays.asList(dst));
        Host.broadcast(new Intent("com.sec.knox.bridge.movetoknox.chooser").putExtra("moveToFor", "File")
                .putExtra("isFileCreated", true).putExtra("srcFilePath", srcList.getPath())
                .putExtra("destFilePath", dstList.getPath()).putExtra("KNOXNAME", 2));
        open(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals("1 item moved to Second.", complete());
        assertEquals("hello", read(dst));

        // A path list file that is gone leaves nothing to move.
        Intent gone = move(100, "Workspace", null, null).putExtra("isFileCreated", true)
                .putExtra("srcFilePath", srcList.getPath()).putExtra("destFilePath", dstList.getPath() + ".gone");
        // A destination list file that does not exist makes the activity finish at once with "path
        // is empty".
        assertTrue(open(gone).isFinishing());
        assertEquals("path is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedContainerMovesOnceUnlocked() throws Exception {
        String src = file(0, "a.txt", "hello");
        String dst = file(100, "a.txt", null);
        PersonaManager.StateManager state = new PersonaManager(Host.app()).getStateManager(100);
        state.setState(PersonaState.LOCKED);
        // For a LOCKED target, the activity finishes right away, and the handler shows the
        // keyguard for 100 when its service runs.
        assertTrue(open(move(100, "Workspace", list(src), list(dst))).isFinishing());
        Host.runStartedServices();
        assertEquals(100, PersonaManager.keyguardShownFor);

        state.setState(PersonaState.ACTIVE);
        // On unlock, the handler restarts the activity with launchAfterLockCheck set and stops
        // itself; opening that intent completes the move.
        Intent again = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("launchAfterLockCheck", false));
        assertTrue(shadowOf(Host.running(MoveToHandler.class)).isStoppedBySelf());
        open(again);
        assertEquals("1 item moved to Workspace.", complete());
        assertEquals("hello", read(dst));

        // The keyguard closed while the container stays locked: the handler gives up.
        state.setState(PersonaState.LOCKED);
        // This moves the file back; the source and destination are swapped from the first half.
        open(move(100, "Workspace", list(dst), list(src)));
        Host.runStartedServices();
        Host.broadcast(new Intent("com.sec.knox.keyguard.show").putExtra("personaId", 100).putExtra("isShown", false));
        assertTrue(shadowOf(Host.running(MoveToHandler.class)).isStoppedBySelf());
    }

    @Test
    public void cancelStopsTheMoveAndTellsHowFarItGot() throws Exception {
        // 3 << 20 is 3,145,728 NUL characters, which encode as 3 MiB in UTF-8. That is large
        // enough that the worker reports progress at least twice before finishing.
        String src = file(0, "big.bin", new String(new char[3 << 20]));
        String dst = file(100, "big.bin", null);
        open(move(100, "Workspace", list(src), list(dst)));
        Held held = new Held("onProgress", 2);
        held.await();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel from the dialog's negative button is delivered and its service run while the
        // worker is still held, so the worker resumes into a cancelled session.
        Host.idle();
        Host.runStartedServices();
        held.release.countDown();
        // The cancel lands before the only file finishes, so 0 of 1 is reported, the source is
        // kept and no destination file remains.
        assertEquals("Cancelled. 0 of 1 items moved.", complete());
        assertTrue(new File(src).exists());
        assertFalse(new File(dst).exists());

        // The notification's close action cancels as well; its tap brings the activity back.
        open(move(100, "Workspace", list(src), list(dst)));
        held = new Held("onProgress", 2);
        held.await();
        // The close action from the notification cancels the same way as the dialog button.
        Host.broadcast(new Intent("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_CLOSE"));
        Host.runStartedServices();
        held.release.countDown();
        assertEquals("Cancelled. 0 of 1 items moved.", complete());
        Host.broadcast(new Intent("com.sec.knox.bridge.receiver.INTENT_NOTIFICATION_TAP"));
        assertEquals(101, shadowOf(Host.app()).getNextStartedActivity().getIntExtra("show_update_dialog", -1));
    }

    private String refused(int dst, String src) throws Exception {
        // The destination is derived by swapping the user directory: for dst 100,
        // /emulated/0/a.txt becomes /emulated/100/a.txt.
        open(move(dst, "Workspace", list(src), list(src.replace("/emulated/0/", "/emulated/" + dst + "/"))));
        complete();
        // Advancing the clock lets delayed UI work run before the latest toast is read.
        later();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusalsTellWhy() throws Exception {
        String src = file(0, "a.txt", "hello");
        RCPPolicy.forContainer(100).moveFilesToContainerAllowed = false;
        assertEquals("Not allowed by the security policy.", refused(100, src));

        // SUPER_LOCKED, DELETING, CREATING, partial and removePersona all give the same wording
        // naming the container, and the source survives every one of them.
        new PersonaManager(Host.app()).getStateManager(101).setState(PersonaState.SUPER_LOCKED);
        assertEquals("Second is not available now.", refused(101, src));
        for (PersonaState state : new PersonaState[] {PersonaState.DELETING, PersonaState.CREATING}) {
            new PersonaManager(Host.app()).getStateManager(101).setState(state);
            assertEquals("Second is not available now.", refused(101, src));
        }
        new PersonaManager(Host.app()).getStateManager(101).setState(PersonaState.ACTIVE);
        new PersonaManager(Host.app()).getPersonaInfo(101).partial = true;
        assertEquals("Second is not available now.", refused(101, src));
        new PersonaManager(Host.app()).getPersonaInfo(101).partial = false;
        new PersonaManager(Host.app()).getPersonaInfo(101).removePersona = true;
        assertEquals("Second is not available now.", refused(101, src));
        assertTrue(new File(src).exists());

        // Once the policy is reset, a missing source and an .apk are refused with the generic
        // message, while the .apk goes through to Secure Folder 150.
        RCPPolicy.reset();
        assertEquals("Unable to move items.", refused(100, file(0, "gone.txt", null)));
        String apk = file(0, "app.apk", "apk");
        assertEquals("Unable to move items.", refused(100, apk));
        Host.addContainer(150, "Secure Folder").isSecureFolder = true;
        // The toast says Workspace because refused() always passes that name, whatever container
        // it targets.
        assertEquals("1 item moved to Workspace.", refused(150, apk));

        // A directory as the source is not moved. The wording is "move" from the owner but
        // "remove" when run from the Secure Folder.
        open(move(100, "Workspace", list(tmp.getRoot().getPath()), list(tmp.getRoot().getPath())));
        assertEquals("There are no files to move. Folders cannot be moved.", ShadowToast.getTextOfLatestToast());
        Host.runAs(150);
        open(move(0, null, list(tmp.getRoot().getPath()), list(tmp.getRoot().getPath())));
        assertEquals("There are no files to remove. Folders cannot be removed.", ShadowToast.getTextOfLatestToast());
        // A null path gives "path is empty".
        open(move(0, null, list((String) null), list((String) null)));
        assertEquals("path is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyKeepsTheSourceAndMovesAnExternalCardPathToTheSdcard() throws Exception {
        String src = file(0, "a.txt", "hello");
        String dst = file(100, "a.txt", null);
        File card = tmp.newFolder("extSd");
        File onCard = new File(card, tmp.getRoot().getName() + "/b.txt");
        onCard.getParentFile().mkdirs();
        Files.write(onCard.toPath(), "card".getBytes(StandardCharsets.UTF_8));
        // A removable volume is mounted at card. The copy of a file on it is found under
        // /mnt/sdcard at the same relative path, <tmp name>/b.txt.
        shadowOf((StorageManager) Host.app().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", card, "SD card", UserHandle.OWNER, "mounted").setIsRemovable(true).build());
        File copied = new File("/mnt/sdcard/" + tmp.getRoot().getName() + "/b.txt");
        File folder = new File(file(0, "Empty", null));
        folder.mkdirs();
        try {
            // The copy task is started on the service directly, without the activity. Every source
            // stays in place: the text file, the card file and the folder.
            Host.app().startService(new Intent("com.sec.knox.bridge.service.ACTION_FILE_OPERATIONS")
                    .setClass(Host.app(), FileOperationsHandler.class).putExtra("task", "TASK_COPY_FILES")
                    .putExtra("srcContainerId", 0).putExtra("destContainerId", 100).putExtra("sessionId", 7L)
                    .putStringArrayListExtra("srcFilePaths", list(src, onCard.getPath(), folder.getPath()))
                    .putStringArrayListExtra("destFilePaths", list(dst, onCard.getPath(), file(100, "Empty", null))));
            complete();
            assertEquals("hello", read(dst));
            assertEquals("hello", read(src));
            assertEquals("card", read(copied.getPath()));
            assertTrue(onCard.exists());
            assertTrue(folder.isDirectory());
            assertTrue(new File(file(100, "Empty", null)).isDirectory());
        } finally {
            // /mnt/sdcard lies outside the TemporaryFolder, so the copy and its directory are
            // deleted here.
            copied.delete();
            copied.getParentFile().delete();
        }
    }

    @Test
    public void startedWithoutFileTaskRescansMediaForEveryUser() throws Exception {
        // With no task extra, the service sends a media scan to each user: the owner and both
        // containers.
        Host.app().startService(new Intent(Host.app(), FileOperationsHandler.class));
        Host.runStartedServices();
        for (int user : new int[] {0, 100, 101}) {
            assertEquals("com.samsung.MEDIA_SCAN",
                    shadowOf(Host.app()).getBroadcastIntentsForUser(new UserHandle(user)).get(0).getAction());
        }
    }
}
