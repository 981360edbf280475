package com.samsung.knox.rcp.components.contacts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IBridgeService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;

import com.samsung.knox.rcp.components.contacts.provider.RCPContactsProvider;
import com.samsung.knox.rcp.components.contacts.syncer.CleanUpService;
import com.samsung.knox.rcp.components.contacts.syncer.RCPContactsSyncWorker;
import com.samsung.knox.rcp.components.contacts.syncer.RCPContactsSyncer;
import com.samsung.knox.rcp.components.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts between users, run from the services Android and the bridge start, on contacts put into
 * the stand-in contacts provider, which holds the owner's copies and container 100's own rows alike.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private static final String PHONE = "vnd.sec.contact.phone";
    /**
     * The copies' account type. Their account name adds the user id to it, as contact() shows.
     */
    private static final String KNOX = "vnd.sec.contact.phone_knox";
    private static final String NUMBER = "vnd.android.cursor.item/phone_v2";
    private static final String MEMBER = "vnd.android.cursor.item/group_membership";
    private static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
    private static final Uri GROUPS = Uri.parse("content://com.android.contacts/groups");
    private static final Uri SETTINGS = Uri.parse("content://com.android.contacts/settings");
    private ContentResolver cr;

    @Before
    public void setUp() {
        Host.start();
        Host.runAs(0);
        Host.addContainer(100, "KNOX");
        // Clear the worker's static instance so no worker from an earlier test carries over.
        ReflectionHelpers.setStaticField(RCPContactsSyncWorker.class, "sInstance", null);
        cr = Host.app().getContentResolver();
        for (int i = 1; i <= 4; i++) {
            group("System " + i, PHONE, 0); // the system groups take ids 1 to 4, as on a phone
        }
    }

    @Test
    public void providerServesOnlyOwnLiveRows() {
        long friends = group("Friends", PHONE, 0);
        group("Old", PHONE, 1);
        group("Copy", KNOX, 0);
        long ann = contact("Ann", 1, PHONE, 0);
        contact("Bob", 0, PHONE, 0);
        contact("Gone", 1, PHONE, 1);
        long copy = contact("Copy", 1, KNOX, 0);
        contact("Personal", 1, "vnd.sec.contact.phone_personal", 0);
        long annNumber = data(ann, NUMBER, "111");
        data(copy, NUMBER, "999");

        // "what 1" comes first, then the rows. Deleted rows, copies and rows of the personal type
        // are left out. DESC puts Bob before Ann.
        assertEquals(asList("what 1", "Bob|0", "Ann|1"),
                serve("RAW_CONTACTS", "display_name IS NOT NULL", null, "display_name DESC", false, "display_name",
                        "starred"));
        // With the favourites policy, only the starred contact is served.
        assertEquals(asList("what 1", "Ann"), serve("RAW_CONTACTS", null, null, null, true, "display_name"));
        assertEquals(asList("what 1", "Bob"),
                serve("RAW_CONTACTS", "display_name = ?", new String[] {"Bob"}, null, false, "display_name"));
        // The system groups (ids 1 to 4), the deleted group and the copied group are all left out.
        assertEquals(asList("what 1", friends + "|Friends"),
                serve("GROUPS_CONTACTS", null, null, null, false, "_id", "title"));
        assertEquals(asList("what 1", ann + "|111"),
                serve("DATA_CONTACTS", "data1 IS NOT NULL", null, null, false, "raw_contact_id", "data1"));

        Bundle bd = new Bundle();
        bd.putString("action", "CALLER_INFO");
        bd.putString("contactRefUriAsString", ContentUris.withAppendedId(DATA, annNumber).toString());
        // A caller lookup answers with what 2. Its row starts with data id, raw contact id and
        // mimetype.
        List<String> reply = serve(bd);
        assertEquals("what 2", reply.get(0));
        assertTrue(reply.get(1), reply.get(1).startsWith(annNumber + "|" + ann + "|" + NUMBER));
    }

    @Test
    public void syncCopiesThenAddsUpdatesAndDeletes() throws Exception {
        long friends = group("Friends", PHONE, 0);
        long ann = contact("Ann", 1, PHONE, 0);
        long annNumber = data(ann, NUMBER, "111");
        long annMember = data(ann, MEMBER, String.valueOf(friends));
        long bob = contact("Bob", 0, PHONE, 0);
        long bobNumber = data(bob, NUMBER, "222");

        sync(100, null);
        // One settings row, whose account name is the copies' type plus the user id.
        assertEquals(asList(KNOX + "100|" + KNOX), rows(SETTINGS, null, "account_name", "account_type"));
        List<String> copiedGroups = copies(GROUPS, "_id", "title");
        String friendsCopy = copiedGroups.get(0).split("\\|")[0];
        assertEquals(asList(friendsCopy + "|Friends"), copiedGroups);
        assertEquals(asList(friends + "|" + friendsCopy), syncTable("SELECT _id_original, _id_container"
                + " FROM CONTACTS_GROUP_SYNC_TABLE WHERE groups_persona_id = ?"));
        // The membership copy holds the id of the group's copy, not the original group id.
        assertEquals(asList(annNumber + " 111 " + ann, annMember + " " + friendsCopy + " " + ann,
                bobNumber + " 222 " + bob), synced(100));
        assertEquals(asList("1", "0"), copies(RAW, "starred"));
        assertEquals(KNOX, prefs("created_accounts_type_per_persona_shared_prefs").get("100"));
        assertTrue(prefs("created_accounts_uris_per_persona_shared_prefs").containsKey("100"));
        // TreeMap sorts the keys, so the string does not depend on map order.
        assertEquals("{firstTime_Group=true, firstTime_RawContact=true}",
                new java.util.TreeMap<>(prefs("firsttimepref")).toString());
        assertEquals(asList("100 true KNOX"), twoWayFlags());

        long cid = contact("Cid", 0, PHONE, 0);
        long cidNumber = data(cid, NUMBER, "333");
        ContentValues v = new ContentValues();
        v.put("data1", "112");
        cr.update(ContentUris.withAppendedId(DATA, annNumber), v, null, null);
        // Deleting Bob's raw contact must remove his copied number on the next sync, while Cid's
        // is added.
        cr.delete(ContentUris.withAppendedId(RAW, bob), null, null);
        sync(100, null);
        assertEquals(asList(annNumber + " 112 " + ann, annMember + " " + friendsCopy + " " + ann,
                cidNumber + " 333 " + cid), synced(100));
    }

    @Test
    public void deleteRemovesOnlyWhatWasSyncedFromThatUser() throws Exception {
        long friends = group("Friends", PHONE, 0);
        long ann = contact("Ann", 1, PHONE, 0);
        data(ann, MEMBER, String.valueOf(friends));
        sync(100, null);
        List<String> copied = synced(100);

        // Nothing was synced from 101, so this must change nothing.
        sync(101, "DELETE");
        assertEquals(copied, synced(100));
        assertEquals(1, rows(SETTINGS, null, "account_name").size());

        sync(100, "DELETE");
        assertEquals(asList(), copies(RAW));
        assertEquals(asList(), copies(GROUPS));
        assertEquals(asList(), rows(SETTINGS, null, "account_name"));
        assertEquals(asList(), synced(100));
        assertEquals(asList(), syncTable("SELECT _id FROM CONTACTS_GROUP_SYNC_TABLE WHERE groups_persona_id = ?"));
        assertEquals(false, prefs("created_accounts_uris_per_persona_shared_prefs").containsKey("100"));
        assertEquals(false, prefs("created_accounts_type_per_persona_shared_prefs").containsKey("100"));
        // The flag is written false, not removed. A missing key would give null and fail here.
        assertEquals(false, prefs("firsttimepref").get("firstTime_RawContact"));
        // The first sync sent the flag as true; the delete sends it again as false.
        assertEquals(asList("100 true KNOX", "100 false KNOX"), twoWayFlags());
        assertEquals(asList(ann + "|Ann"), rows(RAW, null, "_id", "display_name"));
    }

    @Test
    public void cleanUpDeletesNamelessCopiesOfTheOtherSide() {
        // As user 0, only the nameless row of the copies' type is removed. As user 100, the
        // nameless personal-type row goes. Named rows and user 0's own rows stay.
        long own = contact(null, 0, PHONE, 0);
        long named = contact("Named", 0, KNOX, 0);
        contact(null, 0, KNOX, 0);
        long personal = contact(null, 0, "vnd.sec.contact.phone_personal", 0);
        Robolectric.buildIntentService(CleanUpService.class, new Intent()).create().handleIntent();
        assertEquals(asList(String.valueOf(own), String.valueOf(named), String.valueOf(personal)), rows(RAW, null, "_id"));

        Host.runAs(100);
        Robolectric.buildIntentService(CleanUpService.class, new Intent()).create().handleIntent();
        assertEquals(asList(String.valueOf(own), String.valueOf(named)), rows(RAW, null, "_id"));
    }

    @Test
    public void membershipOfASystemGroupIsLeftOutWithoutShiftingTheBatch() throws Exception {
        long ann = contact("Ann", 0, PHONE, 0);
        data(ann, MEMBER, "1");
        long annNumber = data(ann, NUMBER, "111");
        long bob = contact("Bob", 0, PHONE, 0);
        long bobNumber = data(bob, NUMBER, "222");
        sync(100, null);
        // Ann's membership of system group 1 is not copied, yet each number still pairs with its
        // own original.
        assertEquals(asList(annNumber + " 111 " + ann, bobNumber + " 222 " + bob), synced(100));

        // new contacts (the sync worker) and new data of a synced contact (the update)
        long cid = contact("Cid", 0, PHONE, 0);
        data(cid, MEMBER, "2");
        long cidNumber = data(cid, NUMBER, "333");
        long dan = contact("Dan", 0, PHONE, 0);
        long danNumber = data(dan, NUMBER, "444");
        // New data on an already synced contact: another system-group membership, left out, and a
        // second number.
        data(bob, MEMBER, "3");
        long bobNumber2 = data(bob, NUMBER, "223");
        sync(100, null);
        assertEquals(asList(annNumber + " 111 " + ann, bobNumber + " 222 " + bob, cidNumber + " 333 " + cid,
                danNumber + " 444 " + dan, bobNumber2 + " 223 " + bob), synced(100));
    }

    @Test
    public void laterSyncKeepsCopiesWhoseIdsHaveMoreDigits() throws Exception {
        List<Long> groups = new ArrayList<>();
        List<Long> raws = new ArrayList<>();
        for (int i = 5; i <= 10; i++) {
            groups.add(group("G" + i, PHONE, 0));
        }
        for (int i = 1; i <= 10; i++) {
            raws.add(contact("C" + i, 0, PHONE, 0));
            data(raws.get(i - 1), NUMBER, "n" + i);
        }
        // G10 is group id 10 and C10 is raw id 10. Raw contacts start at 1 here, and groups at 5
        // after the system groups.
        long member = data(raws.get(9), MEMBER, String.valueOf(groups.get(5)));
        sync(100, null);
        // ids 9 and 10: compared as text, 10 comes before 9
        cr.delete(ContentUris.withAppendedId(GROUPS, groups.get(4)), null, null);
        cr.delete(ContentUris.withAppendedId(RAW, raws.get(8)), null, null);
        sync(100, null);
        List<String> copiedGroups = copies(GROUPS, "title", "_id");
        // G9's copy is gone, so G10 becomes the fifth copied group after G5 to G8.
        assertEquals("G10", copiedGroups.get(4).split("\\|")[0]);
        List<String> copied = synced(100);
        // 10 rows: ten numbers, minus C9's, plus C10's membership.
        assertEquals(10, copied.size());
        // The membership comes last and points at G10's copy.
        assertEquals(member + " " + copiedGroups.get(4).split("\\|")[1] + " " + raws.get(9), copied.get(9));
    }

    @Test
    public void syncsFromTwoContainersAtOnceKeepTheirOwnIds() throws Exception {
        Host.addContainer(101, "Work");
        long friends = group("Friends", PHONE, 0);
        long ann = contact("Ann", 0, PHONE, 0);
        List<String> expected = new ArrayList<>(asList(data(ann, NUMBER, "111") + " 111 " + ann));
        sync(100, null);
        // 60 contacts with two data rows each, plus Ann's number, make 121 expected rows per user.
        for (int i = 0; i < 60; i++) {
            long raw = contact("C" + i, 0, PHONE, 0);
            expected.add(data(raw, NUMBER, "n" + i) + " n" + i + " " + raw);
            expected.add(data(raw, MEMBER, String.valueOf(friends)) + " G " + raw);
        }
        sync(100, null, 101); // both at once, one on each queue thread
        for (int user = 100; user <= 101; user++) {
            String friendsCopy = syncTable("SELECT _id_container FROM CONTACTS_GROUP_SYNC_TABLE"
                    + " WHERE groups_persona_id = ?", String.valueOf(user)).get(0);
            // " G " stands for each user's own copy of Friends. The original ids must match for
            // both users.
            assertEquals(String.join("\n", expected).replace(" G ", " " + friendsCopy + " "),
                    String.join("\n", synced(user)));
        }
    }

    // ---- the app run as Android and the bridge run it ----

    /**
     * Starts the syncer as the bridge does (dowhat null: sync from the user), with one more start for
     * each of the other users, and waits until it stops itself.
     */
    private void sync(int user, String doWhat, int... others) throws Exception {
        ServiceController<RCPContactsSyncer> service = Robolectric.buildService(RCPContactsSyncer.class).create();
        // i = -1 is the main user. The others follow with start ids from 2 up.
        for (int i = -1; i < others.length; i++) {
            Bundle binder = new Bundle();
            binder.putParcelable("proxy", new Messenger(new IBridgeService.Stub(Host.app())));
            Intent intent = new Intent(Host.app(), RCPContactsSyncer.class).putExtra("binderBundle", binder).putExtra(
                    doWhat == null ? "syncing_from_user" : "delete_synced_data_of_user", i < 0 ? user : others[i]);
            if (doWhat != null) {
                intent.putExtra("dowhat", doWhat);
            }
            service.withIntent(intent).startCommand(0, i + 2);
        }
        RCPContactsSyncer syncer = service.get();
        // Wait at most 30 seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(syncer).isStoppedBySelf()) {
            assertTrue("sync did not end", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        Host.idle();
    }

    private List<String> serve(String resource, String selection, String[] args, String sort, boolean favourites,
            String... projection) {
        Bundle bd = new Bundle();
        bd.putString("providerName", "Contacts");
        bd.putString("resourceName", resource);
        bd.putStringArray("projection", projection);
        bd.putString("selection", selection);
        bd.putStringArray("selectionArgs", args);
        bd.putString("sortOrder", sort);
        bd.putBoolean("syncOnlyFavoritesContactsPolicy", favourites);
        return serve(bd);
    }

    /** Runs the provider service with the bundle the bridge sends; returns "what" and the rows it answered. */
    private List<String> serve(Bundle bd) {
        List<String> reply = new ArrayList<>();
        bd.putParcelable("messenger", new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                reply.add("what " + msg.what);
                Cursor c = ((Bundle) msg.obj).getParcelable("RESULT");
                // A reply may carry no cursor; then only its what is recorded.
                while (c != null && c.moveToNext()) {
                    reply.add(join(c));
                }
            }
        }));
        Robolectric.buildIntentService(RCPContactsProvider.class, new Intent().putExtra("binderBundle", bd))
                .create().handleIntent();
        return reply;
    }

    // ---- what a test puts in and reads back ----

    private long group(String title, String accountType, int deleted) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("account_type", accountType);
        v.put("account_name", accountType);
        v.put("deleted", deleted);
        return ContentUris.parseId(cr.insert(GROUPS, v));
    }

    private long contact(String name, int starred, String accountType, int deleted) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // 40 is DisplayNameSources.STRUCTURED_NAME and 0 is UNDEFINED, for the nameless contacts.
        v.put("display_name_source", name == null ? 0 : 40);
        v.put("starred", starred);
        v.put("account_type", accountType);
        // Rows of the copies' type get user 100's account name. All others get their type plus
        // "0".
        v.put("account_name", accountType.equals(KNOX) ? KNOX + "100" : accountType + "0");
        v.put("deleted", deleted);
        return ContentUris.parseId(cr.insert(RAW, v));
    }

    private long data(long raw, String mimetype, String data1) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        return ContentUris.parseId(cr.insert(DATA, v));
    }

    private List<String> rows(Uri uri, String selection, String... projection) {
        // Rows come sorted by the first projected column.
        return read(cr.query(uri, projection, selection, null, projection[0]));
    }

    /** Rows of the account for user 100's copies. */
    private List<String> copies(Uri uri, String... projection) {
        return read(cr.query(uri, projection.length == 0 ? new String[] {"_id"} : projection, "account_name = ?",
                new String[] {KNOX + "100"}, "_id"));
    }

    /** Rows of the app's sync tables; the one argument is user 100 unless given. */
    private List<String> syncTable(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                Host.app().getDatabasePath("DataSyncDataBase.db").getPath(), null, 0);
        try {
            // With no argument given, the query runs for user 100.
            return read(db.rawQuery(sql, args.length == 0 ? new String[] {"100"} : args));
        } finally {
            db.close();
        }
    }

    /**
     * Each data row synced from the user as "original data id, data1 of its copy, original raw id of
     * the copy's raw contact", read through the sync tables from the provider; a copy the sync tables
     * do not know of is a failure.
     */
    private List<String> synced(int user) {
        List<String> out = new ArrayList<>();
        for (String row : syncTable("SELECT data_id_original, data_id_container FROM CONTACTS_DATA_SYNC_TABLE"
                + " WHERE data_persona_id = ? ORDER BY data_id_original", String.valueOf(user))) {
            String[] ids = row.split("\\|");
            String[] copy = rows(ContentUris.withAppendedId(DATA, Long.parseLong(ids[1])), null,
                    "data1", "raw_contact_id").get(0).split("\\|");
            List<String> raw = syncTable("SELECT _id_raw_original FROM RAW_CONTACTS_SYNC_TABLE"
                    + " WHERE _id_raw_container = ?", copy[1]);
            // "none" marks a copy whose raw contact the sync tables do not know.
            out.add(ids[0] + " " + copy[0] + " " + (raw.isEmpty() ? "none" : raw.get(0)));
        }
        // Every data row under the user's copy account must have a sync row, so an unrecorded copy
        // changes the count.
        assertEquals(out.size(), read(cr.query(DATA, null, "account_name = ?", new String[] {KNOX + user}, null))
                .size());
        return out;
    }

    private java.util.Map<String, ?> prefs(String name) {
        return Host.app().getSharedPreferences(name, 0).getAll();
    }

    private List<String> twoWayFlags() {
        List<String> out = new ArrayList<>();
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.sec.knox.containeragent.bridge.2wayflag".equals(sent.getAction())) {
                out.add(sent.getIntExtra("UserId", -1) + " " + sent.getBooleanExtra("TwoWayFlag", false) + " "
                        + sent.getStringExtra("name"));
            }
        }
        return out;
    }

    private static List<String> read(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(join(c));
        }
        c.close();
        return out;
    }

    private static String join(Cursor c) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Columns are joined with "|", and a null column shows as "null".
            row.append(i == 0 ? "" : "|").append(c.getString(i));
        }
        return row.toString();
    }
}
