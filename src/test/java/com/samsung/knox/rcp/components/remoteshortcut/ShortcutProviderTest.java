/*
 * Tests the shortcut service that turns a container app into a launcher shortcut on an alias
 * activity of this package. It also holds the static helpers that the other shortcut tests import.
 * request builds a service intent and run starts one or more of them, then has the host run the
 * started services in order. sent, target and targets read back what the service broadcast to the
 * launcher. Free aliases are kept as a semicolon list in the ActivityPool preferences, and pool()
 * reads that list so a test can see which alias is handed out next.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutProviderTest {
    /**
     * The package prefix that target strips from alias class names, leaving names such as
     * "Activity1".
     */
    static final String APP = "com.samsung.knox.rcp.components";
    static final String INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    static final String UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private ComponentName mNotes;

    @Before
    public void setUp() {
        Host.start();
        Host.addContainer(100, "Workspace");
        mNotes = Host.installApp("com.example.notes", "com.example.notes.Main", "Notes");
    }

    /** The container side's shortcut uri: a carrier whose "uri" extra is the real launch intent. */
    static String shortcutUri(int user, ComponentName cn) {
        // The real launch intent is serialized into the "uri" extra of an outer carrier intent,
        // and the whole carrier is serialized again with toUri(0).
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(cn);
        return new Intent("android.intent.action.LAUNCH_PERSONA_SHORTCUT").putExtra("personaId", user)
                .putExtra("package", cn.getPackageName()).putExtra("uri", launch.toUri(0)).toUri(0);
    }

    /** A request to the shortcut service as the bridge sends it for a container user. */
    static Intent request(String what, int user, ComponentName cn) {
        Intent intent = new Intent().setClassName(APP, RCPRemoteShortcutProvider.class.getName())
                .putExtra("createOrRemove", what).putExtra("userId", user);
        // cn is null for removal by package or for a whole user; the caller then adds any
        // packageName itself.
        if (cn != null) {
            intent.putExtra("packageName", cn.getPackageName()).putExtra("shortcutIntentUri", shortcutUri(user, cn));
        }
        return intent;
    }

    /**
     * Every intent is started before any of them runs, so several requests in one call are handled
     * in the order given.
     */
    static void run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            Host.app().startService(intent);
        }
        Host.runStartedServices();
    }

    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Reads every broadcast recorded on the application, including those the host recorded for
        // other users.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The alias class and data a launcher shortcut names. */
    static String target(Intent shortcut) {
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        return target.getComponent().getClassName().replace(APP + ".", "") + " " + target.getDataString();
    }

    static List<String> targets(String action) {
        List<String> found = new ArrayList<String>();
        for (Intent intent : sent(action)) {
            found.add(target(intent));
        }
        return found;
    }

    static String pool() {
        // Returns null if the pool list was never written.
        return Host.app().getSharedPreferences("ActivityPool", 0).getString("ActivityList", null);
    }

    @Test
    public void createNamesAFreeAliasWithTheLaunchersLabelAndIcon() throws Exception {
        Bitmap callers = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The caller's icon is 10 by 10, and counts 3 should come back as a badge broadcast.
        run(request("create", 100, mNotes).putExtra("counts", 3).putExtra("shortcutIcon", callers));

        Intent install = sent(INSTALL).get(0);
        assertEquals("Notes", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // For an installed app, the shortcut takes the launcher's label and the installed app's
        // icon (48 wide) rather than the caller's 10-pixel bitmap.
        assertEquals(48, install.<Bitmap>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON).getWidth());
        assertEquals("Activity1 content:///0", target(install));
        Intent badge = sent(BADGE).get(0);
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(APP + ".Activity1", badge.getStringExtra("badge_count_class_name"));
        // Activity1 was taken from the front of the pool, so the stored list now starts at
        // Activity2.
        assertTrue(pool().startsWith("Activity2;"));

        ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");
        // For an app that is not installed, the name comes from the packageLabel extra and the
        // caller's 10-pixel icon is kept.
        run(request("create", 100, gone).putExtra("packageLabel", "Gone").putExtra("shortcutIcon", callers));
        install = sent(INSTALL).get(1);
        assertEquals("Gone", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(10, install.<Bitmap>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON).getWidth());
    }

    @Test
    public void preinstalledAppsAnExhaustedPoolAndLiveIconsAndTheSameAppTwice() throws Exception {
        ComponentName game = Host.installApp("com.samsung.android.game.gamehome", "com.samsung.android.game.gamehome.Main", "Game");
        ComponentName memo = Host.installApp("com.samsung.android.app.memo", "com.samsung.android.app.memo.Main", "Memo");
        run(request("create", 100, mNotes), request("create", 100, mNotes), request("create", 100, game),
                request("create", 100, memo).putExtra("isPreInstalledPackage", true));
        List<Intent> installs = sent(INSTALL);
        assertEquals("Activity1 content:///0", target(installs.get(0)));
        // A second create for the same app reuses Activity1 rather than taking a new alias.
        assertEquals("Activity1 content:///0", target(installs.get(1)));
        assertEquals("Activity2 content:///0", target(installs.get(2)));
        // The game package's install carries the container user and the real component for a live
        // icon.
        assertEquals(100, installs.get(2).getIntExtra("userid", -1));
        assertEquals(game.flattenToString(), installs.get(2).getStringExtra("liveicon_cmpname"));
        // A preinstalled app gets SpecialActivity with a nonzero numeric id in its data, not a
        // pooled alias.
        assertTrue(target(installs.get(3)).matches("SpecialActivity content:///[1-9][0-9]*"));
        // Only three badge broadcasts for the four installs.
        assertEquals(3, sent(BADGE).size());

        Host.app().getSharedPreferences("ActivityPool", 0).edit().putString("ActivityList", "").commit();
        // Empties the stored alias list and clears ActivityMap's static mActivityMap field, so the
        // next creates find no free alias.
        ReflectionHelpers.setStaticField(ActivityMap.class, "mActivityMap", null);
        ComponentName mail = Host.installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
        run(request("create", 100, mail), request("create", 100, mail));
        // With the pool empty, Mail falls back to a SpecialActivity alias, and the second create
        // reuses that same target.
        assertTrue(target(sent(INSTALL).get(4)).startsWith("SpecialActivity content:///"));
        assertEquals(target(sent(INSTALL).get(4)), target(sent(INSTALL).get(5)));
        // Neither fallback create adds a badge broadcast, so the count is still three.
        assertEquals(3, sent(BADGE).size());
    }

    @Test
    public void removeByClassByPackageAndForUserReleasesAliasesForTheNextCreate() throws Exception {
        ComponentName game = Host.installApp("com.samsung.android.game.gamehome", "com.samsung.android.game.gamehome.Main", "Game");
        ComponentName notes2 = Host.installApp("com.example.notes", "com.example.notes.Quick", "Notes");
        ComponentName mail = Host.installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
        run(request("create", 100, game), request("create", 100, mNotes), request("create", 100, notes2),
                request("create", 100, mail), request("remove", 100, notes2));
        // Removal by class leaves Activity2 in place even though it belongs to the same package.
        assertEquals(Arrays.asList("Activity3 content:///0"), targets(UNINSTALL));
        // Index 4 is the fifth badge broadcast, after one from each of the four creates; it resets
        // the released alias to 0.
        Intent reset = sent(BADGE).get(4);
        assertEquals(0, reset.getIntExtra("badge_count", -1));
        assertEquals(APP + ".Activity3", reset.getStringExtra("badge_count_class_name"));

        // With no class given, removal by packageName releases Mail's Activity4.
        run(request("remove", 100, null).putExtra("packageName", "com.example.mail"));
        assertEquals("Activity4 content:///0", targets(UNINSTALL).get(1));
        run(request("removeAllForUser", 100, null));
        List<Intent> all = sent(UNINSTALL).subList(2, 6);
        assertTrue(targets(UNINSTALL).subList(2, 6).contains("Activity2 content:///0"));
        for (Intent uninstall : all) {
            // Of the four user-wide removals, only Activity1, the game's live-icon alias, carries
            // liveicon_cmpname.
            assertEquals(target(uninstall).startsWith("Activity1 "), uninstall.hasExtra("liveicon_cmpname"));
        }

        run(request("create", 100, mail));
        assertEquals("Activity5 content:///0", targets(INSTALL).get(4));
        // Released aliases go to the end of the list after Activity50, so the next create took
        // Activity5 and the list now starts at Activity6.
        assertTrue(pool().matches("Activity6;.*Activity50(;Activity[1234]){4}"));
        assertEquals(2, Host.app().getSharedPreferences("ShortcutMap", 0).getAll().size());
    }

    @Test
    public void moveFromTheSetupFolderCreatesWhatIsNotMadeAndTellsTheOwner() throws Exception {
        ComponentName camera = Host.installApp("com.sec.android.app.camera", "com.sec.android.app.camera.Camera", "Camera");
        run(request("create", 100, mNotes));
        ArrayList<Bundle> folder = new ArrayList<Bundle>();
        for (ComponentName cn : Arrays.asList(new ComponentName("com.example.gone", "com.example.gone.Main"), mNotes, camera)) {
            Bundle item = new Bundle();
            item.putString("shortcutName", "My " + cn.getClassName());
            item.putString("uri", shortcutUri(100, cn));
            item.putInt("badgeCount", 2);
            folder.add(item);
        }
        // A move from the setup folder carries one bundle per shortcut, each with a name, the
        // container uri and a badge count.
        run(new Intent().setClassName(APP, RCPRemoteShortcutProvider.class.getName()).putExtra("userId", 100)
                .putExtra("movefromfolder", "move").putParcelableArrayListExtra("shortcutInfo", folder));

        List<Intent> installs = sent(INSTALL);
        // Notes already had a shortcut from the first run, so the move adds two installs on top of
        // it, not three.
        assertEquals(3, installs.size());
        assertEquals("My " + camera.getClassName(), installs.get(2).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Camera gets a SpecialActivity alias and keeps the name given in its bundle.
        assertTrue(target(installs.get(2)).startsWith("SpecialActivity content:///"));
        assertEquals(2, sent(BADGE).size());
        // The owner is told once, after the whole folder has been handled.
        assertEquals(1, sent("com.sec.knox.action.SHORTCUT_MIGRATION_DONE").size());
    }
}
