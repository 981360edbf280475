/*
 * Tests a contact move from the contacts app's exchange-data broadcast to its end: each test
 * inserts raw contacts with phone rows as the current user, broadcasts the request, then runs the
 * activity it started and the services that activity starts in turn. Results are read from three
 * places: the bundles recorded per target user in RCPManager.exchanged, the raw contacts still
 * left in the provider, and the latest toast. setUp runs before each test. It starts the host as
 * user 0 with a single container, 100 "Work", and clears the toasts so that a toast left from an
 * earlier test cannot satisfy an assertion.
 */
package com.sec.knox.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CustomCursor;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RCPManager;

import com.samsung.knox.rcp.components.host.Host;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.bridge.activity.MoveContactItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Contacts moved between personal mode and a container, from the contacts app's broadcast on. */
@RunWith(RobolectricTestRunner.class)
public class MoveContactsTest {
    /**
     * contact() inserts into this table and the data table below; names() reads the raw contacts
     * left behind, so it shows which contacts were deleted at the source.
     */
    private static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri DATA = Uri.parse("content://com.android.contacts/data");

    @Before
    public void setUp() {
        Host.start();
        // Every test starts as the owner, 0; tests that move out of the container switch to
        // runAs(100) themselves.
        Host.runAs(0);
        Host.addContainer(100, "Work");
        ShadowToast.reset();
    }

    /** A contact with one raw contact, its name and number; returns its contact id. */
    private static long contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // The id comes from the URI that the insert returns; the data row needs it to attach the
        // number to this raw contact.
        long raw = ContentUris.parseId(Host.app().getContentResolver().insert(RAW, v));
        v = new ContentValues();
        v.put("raw_contact_id", raw);
        // The phone mimetype paired with data1 is the value sent() reads back as the number.
        v.put("mimetype", "vnd.android.cursor.item/phone_v2");
        v.put("data1", number);
        Host.app().getContentResolver().insert(DATA, v);
        return raw; // the provider gives a new raw contact its own id as contact id
    }

    /** The contacts app asks to move the contacts to target; -1 lets the app find the container. */
    private static Intent moveTo(int target, int containerId, long... ids) {
        // targetIdAdded is derived from the target: moveTo(100, ...) sets it true and moveTo(0,
        // ...) sets it false, so a container is told apart from personal mode.
        Intent intent = new Intent("action.com.sec.knox.container.exchangeData").putExtra("action", "MoveTo")
                .putExtra("target", target).putExtra("targetIdAdded", target >= 100)
                .putExtra("com.sec.knox.moveto.containerId", containerId);
        // With no ids the extra is left out entirely rather than sent as an empty array;
        // noContactIdsMovesNothing depends on this case.
        return ids.length == 0 ? intent : intent.putExtra("contact_ids", ids);
    }

    /** Runs the activity the app started last, then what it sends on. */
    private static void runStartedActivity() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MoveContactItemActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(MoveContactItemActivity.class, started).setup();
        // The main looper is drained before the services run, so work the activity posted there
        // has happened before the exchange services are executed.
        Host.idle();
        Host.runStartedServices();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        // Sorting by _id returns names in insertion order, which the list assertions compare
        // against.
        try (Cursor c = Host.app().getContentResolver().query(RAW, new String[] {"display_name"}, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** "name:number" of each raw contact sent to the target. */
    private static List<String> sent(int target) {
        List<String> moved = new ArrayList<String>();
        // A target that received nothing yields an empty list instead of null, so tests can assert
        // List.of() for a refused move.
        for (Bundle b : RCPManager.exchanged.getOrDefault(target, new ArrayList<Bundle>())) {
            CustomCursor raw = b.getParcelable("rawContact");
            CustomCursor data = b.getParcelable("contactData");
            // Only the first row of each cursor is read, so a contact with several data rows
            // contributes only its first number.
            raw.moveToFirst();
            data.moveToFirst();
            moved.add(raw.getString(raw.getColumnIndex("display_name")) + ":"
                    + data.getString(data.getColumnIndex("data1")));
        }
        return moved;
    }

    @Test
    public void movesChosenContactsIntoTheOneContainer() throws Exception {
        long ann = contact("Ann", "111");
        contact("Bob", "222");
        // Only Ann is requested. names() then returns [Bob], which shows the moved contact is
        // removed from the source while the other contact stays.
        Host.broadcast(moveTo(100, -1, ann));
        runStartedActivity();

        assertEquals(List.of("Ann:111"), sent(100));
        assertEquals(List.of("Bob"), names());
        assertEquals("1 item moved to Work.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserListsTheSwitcherFirstAndTheChosenContainerGetsTheContacts() throws Exception {
        // A second container is added and both activities below answer MOVE_TO_KNOX; under these
        // conditions the broadcast starts a chooser instead of the move activity.
        Host.addContainer(101, "Play");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        ComponentName other = new ComponentName("com.example.mover", "com.example.mover.Pick");
        ComponentName switcher = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityI");
        for (ComponentName c : List.of(other, switcher)) {
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, new IntentFilter("com.sec.knox.bridge.MOVE_TO_KNOX"));
        }
        long ann = contact("Ann", "111");
        long bob = contact("Bob", "222");
        Host.broadcast(moveTo(100, -1, ann, bob));

        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent points at the other mover, while the switcher is offered first
        // through the initial intents.
        assertEquals(other, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getComponent());
        Intent toSwitcher = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(switcher, toSwitcher.getComponent());

        // The switcher hands the second container back to the bridge.
        Host.broadcast(new Intent("com.sec.knox.bridge.movetoknox.chooser").putExtras(toSwitcher).putExtra("KNOXNAME", 2));
        runStartedActivity();

        // KNOXNAME 2 sends both contacts to 101 "Play", even though the original request named
        // 100.
        assertEquals(List.of("Ann:111", "Bob:222"), sent(101));
        assertEquals(List.of(), names());
        assertEquals("2 items moved to Play.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromAContainerTheContactsGoToPersonalMode() throws Exception {
        // Running inside the container, target 0 is personal mode, and the toast names it
        // "Personal mode".
        Host.runAs(100);
        long ann = contact("Ann", "111");
        long bob = contact("Bob", "222");
        Host.broadcast(moveTo(0, -1, ann, bob));
        runStartedActivity();

        assertEquals(List.of("Ann:111", "Bob:222"), sent(0));
        assertEquals(List.of(), names());
        assertEquals("2 items moved to Personal mode.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedContainerGetsTheContactsOnceUnlocked() throws Exception {
        PersonaManager.StateManager state = new PersonaManager(Host.app()).getStateManager(100);
        // While 100 is LOCKED, the activity shows the keyguard for it and sends nothing;
        // keyguardShownFor records the user it was shown for.
        state.setState(PersonaState.LOCKED);
        long ann = contact("Ann", "111");
        Host.broadcast(moveTo(100, -1, ann));
        runStartedActivity();
        assertEquals(List.of(), sent(100));
        assertEquals(100, PersonaManager.keyguardShownFor);

        // The unlock alone resumes the pending move: idling and running the services again
        // delivers Ann with no new broadcast.
        state.setState(PersonaState.ACTIVE);
        Host.idle();
        Host.runStartedServices();
        assertEquals(List.of("Ann:111"), sent(100));
        assertEquals(List.of(), names());
        assertEquals("1 item moved to Work.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyguardClosedWhileLockedDropsTheMove() throws Exception {
        PersonaManager.StateManager state = new PersonaManager(Host.app()).getStateManager(100);
        state.setState(PersonaState.LOCKED);
        Host.broadcast(moveTo(100, -1, contact("Ann", "111")));
        runStartedActivity();
        // The keyguard is reported closed while still locked. A later unlock then starts no
        // service, and Ann stays in the provider.
        Host.broadcast(new Intent("com.sec.knox.keyguard.show").putExtra("personaId", 100).putExtra("isShown", false));
        state.setState(PersonaState.ACTIVE);
        Host.idle();
        assertTrue(Host.runStartedServices().isEmpty());
        assertEquals(List.of("Ann"), names());
    }

    @Test
    public void containerInNoStateToTakeContactsIsNamed() throws Exception {
        // Re-adding 100 as partial, 101 as SUPER_LOCKED, and sending launchFromPersonaManager
        // false each leads to a refusal during the broadcast itself. No activity is started in any
        // of the three cases (checked below).
        Host.addContainer(100, "Work").partial = true;
        Host.addContainer(101, "Play");
        new PersonaManager(Host.app()).getStateManager(101).setState(PersonaState.SUPER_LOCKED);
        long ann = contact("Ann", "111");
        Host.broadcast(moveTo(100, -1, ann));
        assertEquals("Work is not available now.", ShadowToast.getTextOfLatestToast());
        Host.broadcast(moveTo(101, -1, ann));
        assertEquals("Play is not available now.", ShadowToast.getTextOfLatestToast());
        Host.broadcast(moveTo(100, -1, ann).putExtra("launchFromPersonaManager", false));
        assertEquals("Unable to move items.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(List.of("Ann"), names());
    }

    @Test
    public void policyDecidesUnlessTheUserManagesTheContainer() throws Exception {
        // Policy refusals come after the activity runs, unlike the state checks. Owner to
        // container is governed by moveFilesToContainerAllowed, and container to owner by
        // moveFilesToOwnerAllowed.
        RCPPolicy.forContainer(100).moveFilesToContainerAllowed = false;
        long ann = contact("Ann", "111");
        Host.broadcast(moveTo(100, -1, ann));
        runStartedActivity();
        assertEquals("Not allowed by the security policy.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), sent(100));

        Host.runAs(100);
        RCPPolicy.forContainer(100).moveFilesToContainerAllowed = true;
        RCPPolicy.forContainer(100).moveFilesToOwnerAllowed = false;
        // Toasts are cleared so the next assertion cannot pass on the first phase's identical
        // toast.
        ShadowToast.reset();
        Host.broadcast(moveTo(0, -1, ann));
        runStartedActivity();
        assertEquals("Not allowed by the security policy.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), sent(0));

        Host.runAs(0);
        RCPPolicy.forContainer(100).moveFilesToContainerAllowed = false;
        // A user-managed container takes the contacts although moveFilesToContainerAllowed is
        // still false.
        Host.addContainer(100, "Work").isUserManaged = true;
        Host.broadcast(moveTo(100, -1, ann));
        runStartedActivity();
        assertEquals(List.of("Ann:111"), sent(100));
    }

    @Test
    public void wordingsAndContainersNamedByTheirId() throws Exception {
        // 101 is named explicitly by containerId here instead of -1.
        Host.addContainer(101, "Ent").isEC = true;
        long ann = contact("Ann", "111");
        long bob = contact("Bob", "222");
        // Under the Korean default locale, a count of 1 still gets the plural wording, giving "1
        // items". The finally block puts US back so that later tests see a fixed locale.
        Locale.setDefault(Locale.KOREAN);
        try {
            Host.broadcast(moveTo(101, 101, ann));
            runStartedActivity();
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals(List.of("Ann:111"), sent(101));
        assertEquals("1 items moved to Ent.", ShadowToast.getTextOfLatestToast());

        // Leaving a Secure Folder container is worded "removed from" rather than "moved to".
        Host.addContainer(100, "Secure Folder").isSecureFolder = true;
        Host.runAs(100);
        Host.broadcast(moveTo(0, 100, bob));
        runStartedActivity();
        assertEquals(List.of("Bob:222"), sent(0));
        assertEquals("1 item removed from Secure Folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noContactIdsMovesNothing() throws Exception {
        contact("Ann", "111");
        Host.broadcast(moveTo(100, -1));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        // With no contact ids, the activity is already finishing after setup.
        assertTrue(Robolectric.buildActivity(MoveContactItemActivity.class, started).setup().get().isFinishing());
        Host.idle();
        // The one recorded broadcast is the request itself; no exchange service is started and Ann
        // stays.
        assertEquals(1, shadowOf(Host.app()).getBroadcastIntents().size()); // only the contacts app's
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(List.of("Ann"), names());
    }

    @Test
    public void failedExchangeKeepsTheContacts() throws Exception {
        long ann = contact("Ann", "111");
        long bob = contact("Bob", "222");
        Host.broadcast(moveTo(100, -1, ann, bob));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        Robolectric.buildActivity(MoveContactItemActivity.class, started).setup();
        Host.idle();
        PersonaManager.reset(); // the container goes before the bridge can take the contacts
        // and is back after Ann's exchange and its retry 5 s later failed, before Bob's retry
        Thread back = new Thread(() -> {
            try {
                Thread.sleep(7500);
            } catch (InterruptedException e) {
                return;
            }
            PersonaManager.addPersona(100, "Work");
        });
        back.start();
        // The run lasts at least the 5 s retry delay, so a failed exchange is retried rather than
        // abandoned at once.
        long start = System.currentTimeMillis();
        Host.runStartedServices();
        assertTrue(System.currentTimeMillis() - start >= 5000);
        // Joining keeps the thread from outliving the test and re-adding the persona during a
        // later one.
        back.join();
        assertEquals("Unable to move items.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), sent(100));
        // Nothing is sent and both contacts remain, even though the container is back before Bob's
        // retry.
        assertEquals(List.of("Ann", "Bob"), names());
    }
}
