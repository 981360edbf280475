package com.samsung.knox.rcp.components.remoteshortcut;

import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.APP;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.BADGE;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.INSTALL;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.UNINSTALL;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.request;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.run;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.sent;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;

import com.samsung.knox.rcp.components.calendar.db.CalendarRCPDBInterface;
import com.samsung.knox.rcp.components.contacts.db.ContactsRCPDBInterface;
import com.samsung.knox.rcp.components.host.Host;
import com.sec.knox.bridge.PersonaShortcutReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ShortcutReceiversTest {
    private ComponentName mNotes;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.addContainer(100, "Workspace");
        mNotes = Host.installApp("com.example.notes", "com.example.notes.Main", "Notes");
        run(request("create", 100, mNotes));
    }

    /**
     * Pops the oldest recorded service start, and returns null once none are left.
     */
    private static Intent nextService() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    /**
     * A removal request for a whole user names the shortcut service, the action removeAllForUser
     * and that user id.
     */
    private static void assertRemovesAllFor(int user, Intent service) {
        assertEquals(RCPRemoteShortcutProvider.class.getName(), service.getComponent().getClassName());
        assertEquals("removeAllForUser", service.getStringExtra("createOrRemove"));
        assertEquals(user, service.getIntExtra("userId", -1));
    }

    /**
     * The three arrays are read by index, so entry i of each describes one app; the user is always
     * container 100.
     */
    private static Intent badgeUpdate(String[] packages, String[] classes, int[] counts) {
        Bundle data = new Bundle();
        data.putStringArray("pkg_names", packages);
        data.putStringArray("class_names", classes);
        data.putIntArray("counts", counts);
        data.putInt("UserId", 100);
        return new Intent("com.sec.knox.action.badge_update").putExtra("com.sec.knox.bridge.BadgeData", data);
    }

    @Test
    public void containerBadgesReachTheAliasShortcuts() {
        Host.broadcast(badgeUpdate(new String[] {"com.example.notes", "com.example.other"},
                new String[] {"com.example.notes.Main", "com.example.other.Main"}, new int[] {7, 2}));
        List<Intent> badges = sent(BADGE);
        assertEquals(2, badges.size());
        assertEquals(7, badges.get(1).getIntExtra("badge_count", -1));
        assertEquals(APP + ".Activity1", badges.get(1).getStringExtra("badge_count_class_name"));

        // A counts array shorter than the package list produces no badge broadcast at all.
        Host.broadcast(badgeUpdate(new String[] {"com.example.notes"}, new String[] {"com.example.notes.Main"}, new int[0]));
        assertEquals(2, sent(BADGE).size());
    }

    @Test
    public void bootSwitchesTheShortcutReceiverAsksRemovalAgainAndSetsSyncFlagsAfterUpdate() {
        // Container 101 is flagged for removal and an upgrade is flagged, so that boot does both
        // kinds of cleanup.
        Host.addContainer(101, "Old").removePersona = true;
        PersonaManager.fotaUpgrade = true;
        ContactsRCPDBInterface contacts = new ContactsRCPDBInterface(Host.app());
        contacts.open();
        contacts.insertContact(1, 2, 1, 100, 0);
        CalendarRCPDBInterface calendar = new CalendarRCPDBInterface(Host.app());
        calendar.open();
        calendar.insertEvent(1, 2, 100);
        SharedPreferences flags = Host.app().getSharedPreferences("firsttimepref", 0);
        // The "stale" key shows that boot clears this whole preference file before it writes the
        // sync flags.
        flags.edit().putBoolean("firstTime_Group", true).putBoolean("stale", true).commit();

        ComponentName receiver = new ComponentName(Host.app(), PersonaShortcutReceiver.class);
        PackageManager pm = Host.app().getPackageManager();
        // The receiver is disabled first, so the assertion below shows that boot switched it back
        // on.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        // Exactly one service is started, the removal for 101; container 100 is not affected.
        assertRemovesAllFor(101, nextService());
        assertNull(nextService());
        assertFalse(flags.contains("stale"));
        // After the upgrade, the group flag is written false while the contact and calendar flags
        // are written true.
        assertFalse(flags.getBoolean("firstTime_Group", true));
        assertTrue(flags.getBoolean("firstTime_RawContact", false));
        assertTrue(flags.getBoolean("firstTime_Calendar", false));
    }

    @Test
    public void layoutChangeOfAnOldLightweightContainerRemovesItsShortcuts() {
        Intent changed = new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED").putExtra(Intent.EXTRA_USER_HANDLE, 100);
        // This PersonaInfo is the one the receivers read, so changing its fields alters their next
        // decision.
        PersonaInfo info = new PersonaManager(Host.app()).getPersonaInfo(100);
        info.isLightWeightContainer = true;
        Host.broadcast(changed);
        PersonaManager.knoxContainerVersion = PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0;
        info.isLightWeightContainer = false;
        Host.broadcast(changed);
        // Neither a lightweight container on the default version nor a non-lightweight one on
        // 2.4.0 starts a removal.
        assertNull(nextService());
        info.isLightWeightContainer = true;
        // With no EXTRA_USER_HANDLE, nothing is removed even though both conditions now hold.
        Host.broadcast(new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED"));
        assertNull(nextService());
        // A lightweight container on version 2.4.0 with its user handle present gets every
        // shortcut removed.
        Host.broadcast(changed);
        assertRemovesAllFor(100, nextService());
    }

    @Test
    public void replacedPackageShortcutsPointAtItsCurrentLauncherActivity() throws Exception {
        // Creating a shortcut for the Old activity gives it Activity2, next to Notes Main's
        // Activity1.
        run(request("create", 100, Host.installApp("com.example.notes", "com.example.notes.Old", "Notes")));
        shadowOf(Host.app().getPackageManager()).removePackage("com.example.notes");
        Host.installApp("com.example.notes", "com.example.notes.Main", "Notes");
        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.notes", null)));
        // After the replacement only Main has a launcher entry, so Activity2 now points at Main.
        assertEquals("com.example.notes.Main", ActivityMap.getInstance(Host.app()).getRealActivity("Activity2").getClassName());

        shadowOf(Host.app().getPackageManager()).removePackage("com.example.notes");
        Host.installApp("com.example.notes", "com.example.notes.Home", "Notes");
        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.notes", null)));
        // A second replacement moves Activity1 as well, so each alias of the package follows its
        // current launcher activity.
        assertEquals("com.example.notes.Home", ActivityMap.getInstance(Host.app()).getRealActivity("Activity1").getClassName());
    }

    @Test
    public void containerRemovalRemovesItsShortcuts() throws Exception {
        Host.broadcast(new Intent("com.sec.knox.container.action.containerremovalstarted")
                .putExtra("com.sec.knox.container.category.observer.containerid", 100));
        // The receiver only starts the removal service, so it must be run before any uninstall
        // broadcast appears.
        Host.runStartedServices();
        assertEquals(Arrays.asList("Activity1 content:///0"), targets(UNINSTALL));
    }

    @Test
    public void bootDropsShortcutsOfGoneAppsAndMovesRenamedPackages() throws Exception {
        ComponentName email = Host.installApp("com.samsung.android.email.ui", "com.samsung.android.email.ui.Inbox", "Email");
        ComponentName gone = Host.installApp("com.example.gone", "com.example.gone.Main", "Gone");
        // Email takes Activity2 and Gone takes Activity3.
        run(request("create", 100, email), request("create", 100, gone));
        ContentValues badge = new ContentValues();
        badge.put("package", APP);
        badge.put("class", APP + ".Activity2");
        badge.put("badgecount", 4);
        // The badge row for Activity2 is what boot sends again once the alias is rebuilt.
        Host.app().getContentResolver().insert(Uri.parse("content://com.sec.badge/apps"), badge);
        PackageManager pm = Host.app().getPackageManager();
        shadowOf(pm).removePackage("com.example.gone");
        shadowOf(pm).removePackage("com.samsung.android.email.ui");
        // The email app now exists only under its new package name, while the Gone app is
        // uninstalled with no replacement.
        Host.installApp("com.samsung.android.email.provider", "com.samsung.android.email.provider.Mail", "Email");

        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(targets(UNINSTALL).containsAll(Arrays.asList("Activity2 content:///0", "Activity3 content:///0")));
        // Index 3 comes after the installs for Notes, Email and Gone; Activity2 is installed again
        // for the renamed package.
        assertEquals("Activity2 content:///0", targets(INSTALL).get(3));
        Intent badged = sent(BADGE).get(3);
        assertEquals(4, badged.getIntExtra("badge_count", -1));
        assertEquals(APP + ".Activity2", badged.getStringExtra("badge_count_class_name"));
        ActivityMapInfo moved = ActivityMap.getInstance(Host.app()).getRealActivity("Activity2");
        assertEquals("com.samsung.android.email.provider.Mail", moved.getClassName());
        // Gone's alias is marked for release, while Notes keeps its alias.
        assertEquals("YES", ActivityMap.getInstance(Host.app()).getRealActivity("Activity3").getMarkedForRelease());
        assertEquals("NO", ActivityMap.getInstance(Host.app()).getRealActivity("Activity1").getMarkedForRelease());
    }

    @Test
    public void bootAfterUpdateWithOlderIconsMakesEveryShortcutAgain() throws Exception {
        ComponentName calendar = Host.installApp("com.android.calendar", "com.android.calendar.AllInOne", "Calendar");
        run(request("create", 100, calendar));
        IntentFilter infoOnly = new IntentFilter(Intent.ACTION_MAIN);
        infoOnly.addCategory(Intent.CATEGORY_INFO);
        shadowOf(Host.app().getPackageManager()).clearIntentFilterForActivity(calendar);
        // The calendar's launcher filter is replaced by one with only CATEGORY_INFO.
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(calendar, infoOnly);
        PersonaManager.fotaUpgrade = true;
        PersonaManager.fotaUpgradeVersionChanged = true;
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> both = Arrays.asList("Activity1 content:///0", "Activity2 content:///0");
        assertEquals(both, targets(UNINSTALL).stream().sorted().collect(Collectors.toList()));
        // The two setUp-era installs are skipped; boot then uninstalls and reinstalls both
        // aliases, in either order.
        assertEquals(both, targets(INSTALL).subList(2, targets(INSTALL).size()).stream().sorted().collect(Collectors.toList()));
        // The rebuilt Activity1 shortcut keeps the Notes label.
        assertEquals("Notes", sent(INSTALL).get(targets(INSTALL).lastIndexOf("Activity1 content:///0")).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Boot records the icon preference as 1, and this is what tells later boots that the icons
        // were rebuilt.
        assertEquals(1, Host.app().getSharedPreferences("knoxIconPreference", 0).getInt("knoxicon", 0));
    }
}
