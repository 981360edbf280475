/*
 * Tests the activity that a launcher shortcut opens. Each test has the shortcut service create a
 * shortcut for an app in container user 100, takes the INSTALL broadcast meant for the launcher,
 * and starts the resolver with the intent inside it, as a launcher would. The provider test's
 * helpers send the service requests and collect broadcasts, and the application's recorded
 * activity starts show where the resolver went. Container state, container name, the customer file
 * and the store package list are all set before a launch, because each launch is expected to
 * reflect them.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.INSTALL;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.request;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.run;
import static com.samsung.knox.rcp.components.remoteshortcut.ShortcutProviderTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.net.Uri;
import android.os.PersonaManager;
import android.widget.CheckBox;

import com.samsung.knox.rcp.components.R;
import com.samsung.knox.rcp.components.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAliasResolverActivityTest {
    /**
     * Holds the customer.xml that the country test points a system property at; JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private ComponentName mNotes;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.addContainer(100, "Workspace");
        mNotes = Host.installApp("com.example.notes", "com.example.notes.Main", "Notes");
        run(request("create", 100, mNotes));
    }

    /** Launches the shortcut the launcher was given, as the launcher does. */
    private static Activity launch(Intent shortcut) {
        // The launcher shortcut wraps the real target in EXTRA_SHORTCUT_INTENT, and that target
        // names the alias class and its content data.
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // setup() runs create, start and resume, so anything the resolver starts, or its
        // finishing, is recorded before this returns.
        return Robolectric.buildActivity(ShortcutAliasResolverActivity.class, target).setup().get();
    }

    private static Intent nextStarted() {
        // Pops the oldest recorded start, so each call uses one up; it returns null once none are
        // left.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void aliasLaunchesTheRealActivityInTheContainer() {
        Activity alias = launch(sent(INSTALL).get(0));
        Intent started = nextStarted();
        assertEquals(mNotes, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(alias.isFinishing());
    }

    @Test
    public void lockedContainerUnlocksFirstAndUnknownAliasOrSpecialIdFinish() throws Exception {
        // A locked container makes the resolver start the unlock activity first; the extras name
        // the package and activity to open afterwards.
        new PersonaManager(Host.app()).getStateManager(100).setState(PersonaState.LOCKED);
        launch(sent(INSTALL).get(0));
        Intent unlock = nextStarted();
        assertEquals("com.sec.knox.containeragent2.ui.lwc.TransparentActivity", unlock.getComponent().getClassName());
        assertEquals("com.example.notes", unlock.getStringExtra("launchPkg"));
        assertEquals("com.example.notes.Main", unlock.getStringExtra("launchActivity"));

        // Under ADMIN_LOCKED, an app created with isPreInstalledPackage makes the second INSTALL
        // broadcast (index 1), and launching it still opens Memo directly.
        new PersonaManager(Host.app()).getStateManager(100).setState(PersonaState.ADMIN_LOCKED);
        ComponentName memo = Host.installApp("com.samsung.android.app.memo", "com.samsung.android.app.memo.Main", "Memo");
        run(request("create", 100, memo).putExtra("isPreInstalledPackage", true));
        launch(sent(INSTALL).get(1));
        assertEquals(memo, nextStarted().getComponent());

        // Activity9 with id 0 has no mapping, so the resolver only finishes and starts nothing.
        Intent unknown = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("content:///0"))
                .setClassName(Host.app(), Host.app().getPackageName() + ".Activity9");
        assertTrue(Robolectric.buildActivity(ShortcutAliasResolverActivity.class, unknown).setup().get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void chinaStoreAppInRenamedContainerAsksFirstInChinaAndRemembers() throws Exception {
        File customer = new File(mFolder.getRoot(), "customer.xml");
        // An empty Country element means no country, so the renamed container's store app still
        // opens directly.
        Files.write(customer.toPath(), "<CustomerData><GeneralInfo><Country/></GeneralInfo></CustomerData>".getBytes());
        ShadowSystemProperties.override("persist.sys.omc_path", mFolder.getRoot().getPath());
        PersonaManager.chinaStorePackages = new String[] {"com.example.notes"};
        PersonaManager.renamePersona(100, "Office");
        launch(sent(INSTALL).get(0));
        assertEquals(mNotes, nextStarted().getComponent());

        // With the country set to CHN, the same launch starts nothing and shows a confirmation
        // dialog instead.
        Files.write(customer.toPath(), "<CustomerData><GeneralInfo><Country>CHN</Country></GeneralInfo></CustomerData>".getBytes());
        launch(sent(INSTALL).get(0));
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the container by its current name, "Office", which was set by the
        // rename above.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Office"));
        CheckBox doNotShowAgain = dialog.findViewById(R.id.dont_show_again);
        // A luminance below 0.5 means dark text, which stays readable on the light dialog
        // background.
        assertTrue("label readable on the light dialog", Color.luminance(doNotShowAgain.getCurrentTextColor()) < 0.5f);
        doNotShowAgain.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so the start it causes is recorded before it
        // is read.
        Host.idle();
        assertEquals(mNotes, nextStarted().getComponent());
        // Ticking the box stores ALERT_DO_NOT_SHOW_AGAIN on container 100, so the next launch
        // opens the app without asking again.
        assertTrue(new PersonaManager(Host.app()).getStateManager(100).isAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN));

        launch(sent(INSTALL).get(0));
        assertEquals(mNotes, nextStarted().getComponent());
    }
}
