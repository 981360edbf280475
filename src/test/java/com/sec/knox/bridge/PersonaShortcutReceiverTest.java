/*
 * Sends broadcasts to PersonaShortcutReceiver through Host and checks what it passes on: started
 * activities, launcher install and uninstall broadcasts, broadcasts to the owner or to a Secure
 * Folder user, started services, and the enabled state of a phone shortcut component. setUp
 * registers container 100 and the notes app before each test. The shortcut and packageEvent
 * helpers build the incoming intents, and sent filters the application's recorded broadcasts by
 * action. Several tests switch with Host.runAs between a container id and 0, and they read the
 * launcher broadcasts only after Host.runStartedServices.
 */
package com.sec.knox.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonaShortcutReceiverTest {
    private static final String PKG = "com.example.notes";
    /**
     * The notes app's main activity, as installApp returns it; launched and shortcut components
     * are compared against it.
     */
    private ComponentName mNotes;

    @Before
    public void setUp() {
        Host.start();
        // Id 100 is the personaId that shortcut puts on every request, so each request in these
        // tests targets this container.
        Host.addContainer(100, "Workspace");
        mNotes = Host.installApp(PKG, PKG + ".Main", "Notes");
    }

    /**
     * Builds a PERSONA_SHORTCUT request for container 100 and the notes package. putExtra returns
     * the same intent, so callers can chain more extras (uri, sclist, label, component) or replace
     * package.
     */
    private static Intent shortcut(String commandType) {
        return new Intent(PersonaShortcutReceiver.PERSONA_SHORTCUT).putExtra("personaId", 100)
                .putExtra("package", PKG).putExtra("commandType", commandType);
    }

    /**
     * Keeps, in send order, each recorded broadcast whose action equals the given one. No match
     * gives an empty list, and get(0) on that list throws.
     */
    private static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void launchStartsTheAppsActivityThroughTheBridge() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(mNotes);
        // The launch command carries the activity intent as a uri string made by toUri(0), and the
        // receiver must start exactly that component.
        Host.broadcast(shortcut("launchActivity").putExtra("uri", launch.toUri(0)));
        assertEquals(mNotes, shadowOf(Host.app()).getNextStartedActivity().getComponent());

        // The bare launch-shortcut action with no extras must start nothing, so
        // getNextStartedActivity gives null.
        Host.broadcast(new Intent("com.samsung.intent.action.LAUNCH_PERSONA_SHORTCUT"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void createShortcutInContainerEndsInLauncherInstall() throws Exception {
        Host.installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
        Bundle mail = new Bundle();
        mail.putString("package", "com.example.mail");
        mail.putString("commandType", "createShortcut");
        Host.installApp("com.example.maps", "com.example.maps.Main", "Maps");
        // Resource id 1 of the maps package resolves to an AdaptiveIconDrawable with a 108 by 108
        // foreground; install 2 must still carry a non-null icon extra.
        ShapeDrawable foreground = new ShapeDrawable();
        foreground.setIntrinsicWidth(108);
        foreground.setIntrinsicHeight(108);
        shadowOf(Host.app().getPackageManager()).addDrawableResolution("com.example.maps", 1,
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground));
        // All three create requests are sent as container 100, and the owner-side work runs after
        // runAs(0) and runStartedServices.
        Host.runAs(100);
        Host.broadcast(shortcut("createShortcut"));
        Host.broadcast(shortcut("createShortcut").putParcelableArrayListExtra("sclist", new ArrayList<Bundle>(Arrays.asList(mail))));
        Host.broadcast(shortcut("createShortcut").putExtra("package", "com.example.maps"));
        Host.runAs(0);
        Host.runStartedServices();
        // The indices expect Notes from the bare request, then Mail from the sclist request, then
        // Maps. A Notes shortcut also made by the sclist request, whose package is still PKG,
        // would shift Mail out of index 1.
        List<Intent> installs = sent(PersonaShortcutReceiver.ACTION_INSTALL_SHORTCUT);
        assertEquals("Notes", installs.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(installs.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals("Mail", installs.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("Maps", installs.get(2).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(installs.get(2).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void deleteShortcutEndsInLauncherUninstall() throws Exception {
        Host.runAs(100);
        // The create names its own label, My notes, yet the uninstall is expected to carry Notes,
        // the app's label. Both launcher intents must point at the same component.
        Host.broadcast(shortcut("createShortcut").putExtra("label", "My notes").putExtra("component", mNotes));
        Host.broadcast(shortcut("deleteShortcut").putExtra("component", mNotes));
        Host.runAs(0);
        Host.runStartedServices();
        Intent install = sent(PersonaShortcutReceiver.ACTION_INSTALL_SHORTCUT).get(0);
        Intent uninstall = sent(PersonaShortcutReceiver.ACTION_UNINSTALL_SHORTCUT).get(0);
        assertEquals("Notes", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(install.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent(),
                uninstall.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent());
    }

    /**
     * Package broadcasts name their package in a package-scheme data uri, built here with no
     * fragment.
     */
    private static Intent packageEvent(String action, String pkg) {
        return new Intent(action, Uri.fromParts("package", pkg, null));
    }

    @Test
    public void packageEventsInContainerReachTheOwner() throws Exception {
        Host.runAs(100);
        // These are five events in container 100. The plain add maps to PACKAGE_ADDED. Both the
        // replacing add and the replace map to PACKAGE_UPDATED. The removal maps to
        // PACKAGE_REMOVED, and the locale change, which names the package in pkgName, maps to
        // LOCALE_CHANGED.
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_ADDED, PKG));
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_ADDED, PKG).putExtra(Intent.EXTRA_REPLACING, true));
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_REPLACED, PKG));
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_REMOVED, PKG).putExtra(Intent.EXTRA_DATA_REMOVED, true));
        Host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).putExtra("pkgName", PKG));

        List<Intent> toOwner = shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER);
        String[] expected = {"PACKAGE_ADDED", "PACKAGE_UPDATED", "PACKAGE_UPDATED", "PACKAGE_REMOVED", "LOCALE_CHANGED"};
        // Exactly one owner broadcast per event, in the same order; a dropped or doubled event
        // fails the size check first.
        assertEquals(expected.length, toOwner.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("com.sec.knox.action." + expected[i], toOwner.get(i).getAction());
            assertEquals(PKG, toOwner.get(i).getStringExtra("pkgName"));
            // Each forwarded broadcast names the container it came from; the -1 default makes a
            // missing extra fail.
            assertEquals(100, toOwner.get(i).getIntExtra("currentUserId", -1));
        }
        // The removed package's shortcut is removed too.
        Intent remove = shadowOf(Host.app()).getNextStartedService();
        // The removal is expected to reach the shortcut service with the same createOrRemove and
        // packageName extras that RCPManager.handleShortcut sets.
        assertEquals("remove", remove.getStringExtra("createOrRemove"));
        assertEquals(PKG, remove.getStringExtra("packageName"));
    }

    @Test
    public void packageEventsGoToTheSecureFolderItselfAndNotWhileCreatingOrFromOwner() {
        // The returned info is marked as Secure Folder. A replace inside it must give exactly one
        // broadcast addressed to user 150 itself.
        Host.addContainer(150, "Secure Folder").isSecureFolder = true;
        Host.runAs(150);
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_REPLACED, PKG));
        assertEquals(1, shadowOf(Host.app()).getBroadcastIntentsForUser(new UserHandle(150)).size());

        // Putting container 100 in CREATING also calls that container's observers. After that,
        // neither its events nor the owner's own event may reach the owner.
        new PersonaManager(Host.app()).getStateManager(100).setState(PersonaState.CREATING);
        Host.runAs(100);
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_REPLACED, PKG));
        Host.runAs(0);
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_REPLACED, PKG));
        assertTrue(shadowOf(Host.app()).getBroadcastIntentsForUser(UserHandle.OWNER).isEmpty());
    }

    @Test
    public void contactsStateSwitchesThePhoneShortcutInEveryContainer() {
        // The phone shortcut follows contacts. Contacts disabled by the user gives disabled.
        // Enabled contacts with kiosk mode on still gives disabled. Only enabled contacts with
        // kiosk mode off gives enabled.
        ComponentName phoneShortcut = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.PhoneShortcut");
        Host.installApp("com.android.contacts", "com.android.contacts.Main", "Contacts");
        PackageManager pm = Host.app().getPackageManager();
        pm.setApplicationEnabledSetting("com.android.contacts", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_CHANGED, "com.android.contacts"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(phoneShortcut));

        pm.setApplicationEnabledSetting("com.android.contacts", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // kioskModeEnabled is a static flag shared by every PersonaManager, so the test sets it
        // back to false before it ends.
        PersonaManager.kioskModeEnabled = true;
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_CHANGED, "com.android.contacts"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(phoneShortcut));

        PersonaManager.kioskModeEnabled = false;
        Host.broadcast(packageEvent(Intent.ACTION_PACKAGE_CHANGED, "com.android.contacts"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(phoneShortcut));
    }
}
