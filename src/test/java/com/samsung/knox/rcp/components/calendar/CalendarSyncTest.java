/*
 * Exercises the calendar provider service and the sync service against the calendar content
 * provider that Host.start registers, with one container, user 100. The test plays the bridge
 * itself. serve builds RCPCalendarProvider with a reply messenger and collects the rows it sends
 * back. sync and run start RCPCalendarSyncer with a bridge binder and wait until it stops itself.
 * Results are read through column and copies from the provider, and through synced from the
 * syncer's own database. A user's copies land under the names calendar_personal<user> and 'My task
 * (<name>)', which most assertions select on.
 */
package com.samsung.knox.rcp.components.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CustomCursor;
import android.content.IBridgeService;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.DeviceAppsProvider;
import com.samsung.knox.rcp.components.calendar.provider.RCPCalendarProvider;
import com.samsung.knox.rcp.components.calendar.syncer.RCPCalendarSyncer;
import com.samsung.knox.rcp.components.host.Host;
import com.sec.android.app.CscFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    /**
     * Tasks and task accounts use the calendar authority too, so the provider registered by
     * Host.start answers them as well.
     */
    private static final Uri TASKS = Uri.parse("content://com.android.calendar/syncTasks");
    private static final Uri ACCOUNTS = Uri.parse("content://com.android.calendar/TasksAccounts");
    private ContentResolver cr;
    /**
     * Row id of the local 'Work' calendar that most events in these tests are added to.
     */
    private long work;

    @Before
    public void setUp() {
        Host.start();
        Host.addContainer(100, "Workspace");
        cr = Host.app().getContentResolver();
        work = id(cr.insert(Calendars.CONTENT_URI, values("account_name", "local", "account_type", "LOCAL", "name", "Work")));
        // The Personal task account gets key 1, which task() writes into each task's accountKey;
        // copied tasks later show key 2.
        cr.insert(ACCOUNTS, values("_sync_account", "local", "_sync_account_key", 1, "displayName", "Personal"));
    }

    @Test
    public void providerServesEventsAndTasksWithoutCopiesDeletedRowsOrHolidays() throws Exception {
        // With local holiday display set to this value, the assertion below expects the calendar
        // named 24SolarTerms to be left out.
        CscFeature.values.put("CscFeature_Calendar_EnableLocalHolidayDisplay", "CHINA");
        long holidays = id(cr.insert(Calendars.CONTENT_URI, values("account_name", "local", "account_type", "LOCAL", "name", "24SolarTerms")));
        // An account name with the calendar_personal prefix marks a calendar of copies, and its
        // events must not be served.
        long copies = id(cr.insert(Calendars.CONTENT_URI, values("account_name", "calendar_personal0")));
        event(work, "Meeting", "description", "agenda");
        event(work, "Gone", "deleted", 1);
        event(holidays, "Solar term");
        event(copies, "Copied");
        task("Buy milk", "Personal", "body", "2 litres");
        // The account name 'My task (personal)' marks a copied task, which is left out like the
        // copied event.
        task("Copied task", "My task (personal)");
        task("Done", "Personal", "deleted", 1);

        // serve joins the first two columns with '|'. The description 'agenda' and the body '2
        // litres' come back as '-', which is what the test expects with sanitizeData set to true.
        assertEquals("[Meeting|-]", serve("CALENDAR_EVENTS", "title", "description"));
        assertEquals("[Buy milk|-]", serve("CALENDAR_TASKS", "subject", "body"));
    }

    @Test
    public void providerServesEveryRowOfACalendarTooBigForOneWindow() throws Exception {
        // 800 meetings and tasks, each with a 3 KB agenda: more than one default cursor window holds.
        String agenda = "a".repeat(3000);
        // Each table gets 800 × 3000 characters, about 2.4 MB of text, which is over the 2 MB
        // default cursor window.
        for (int i = 0; i < 800; i++) {
            event(work, "Meeting " + i, "description", agenda);
            task("Prepare " + i, "Personal", "body", agenda);
        }
        // rows.toString() separates entries with ', ' and the agenda contains no comma, so the
        // split count equals the number of rows received.
        assertEquals(800, serve("CALENDAR_EVENTS", "title", "description").split(", ").length);
        assertEquals(800, serve("CALENDAR_TASKS", "subject", "body").split(", ").length);
    }

    @Test
    public void syncFromContainerCopiesItsCalendarAndTasksThenFollowsChanges() throws Exception {
        long lunch = event(work, "Lunch");
        // A weekly recurring event gives its length as duration instead of dtend. Its _sync_id
        // lets the exception below refer to it.
        long standup = event(work, "Standup", "rrule", "FREQ=WEEKLY", "duration", "P1800S", "_sync_id", "s1");
        // This is an exception instance of Standup that names its parent by local id and by sync
        // id. 604800000 ms is one week after Standup's start at 0.
        long moved = event(work, "Standup moved", "original_id", standup, "original_sync_id", "s1",
                "originalInstanceTime", 604800000L);
        long milk = task("Buy milk", "Personal");
        long call = task("Call Bob", "Personal");

        sync(100);
        assertEquals("[My calendars (Workspace)]", column(Calendars.CONTENT_URI, "name", "account_name = 'calendar_personal100'"));
        // 200 is Calendars.CAL_ACCESS_READ, so the copied calendar is read-only.
        assertEquals("[200]", column(Calendars.CONTENT_URI, "calendar_access_level", "account_name = 'calendar_personal100'"));
        assertEquals("[Lunch, Standup, Standup moved]", copies("title"));
        // The copy of the exception must point at the id of the parent's copy, not at the source
        // id, so original_id has to be remapped during the copy.
        assertEquals(column(Events.CONTENT_URI, "_id", "title = 'Standup' AND account_name = 'calendar_personal100'"),
                column(Events.CONTENT_URI, "original_id", "title = 'Standup moved' AND account_name = 'calendar_personal100'"));
        // Sync ids of copies gain the prefix 'local', so 's1' becomes 'locals1' both in the
        // parent's _sync_id and in the exception's original_sync_id.
        assertEquals("[null, locals1, null]", copies("_sync_id"));
        assertEquals("[null, null, locals1]", copies("original_sync_id"));
        assertEquals("[Buy milk, Call Bob]", column(TASKS, "subject", "accountName = 'My task (Workspace)'"));
        assertEquals("[2, 2]", column(TASKS, "accountKey", "accountName = 'My task (Workspace)'"));
        assertEquals("[My task (Workspace)]", column(ACCOUNTS, "displayName", "_sync_account = 'task_personal_100'"));
        // synced counts the rows in the syncer's own bookkeeping tables: three events and two
        // tasks recorded for user 100.
        assertEquals("[3, 2]", synced(100));
        // The syncer records the calendar it created for user 100 and sets the first-time flag.
        // The delete test checks that both are undone.
        assertTrue(Host.app().getSharedPreferences("created_calendars_uris_per_persona_shared_prefs", 0).contains("100"));
        assertTrue(Host.app().getSharedPreferences("firsttimepref", 0).getBoolean("firstTime_Calendar", false));

        // Events and tasks each get one update, one delete and one insert, so the second sync must
        // apply all three kinds of change.
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, lunch), values("title", "Lunch with Ann"), null, null);
        cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, moved), null, null);
        event(work, "Review");
        cr.update(ContentUris.withAppendedId(TASKS, milk), values("subject", "Buy oat milk"), null, null);
        cr.delete(ContentUris.withAppendedId(TASKS, call), null, null);
        task("Pay rent", "Personal");

        sync(100);
        // Lunch's copy is updated in place and keeps its place by _id. The deleted exception's
        // copy is gone, and Review's new copy sorts last.
        assertEquals("[Lunch with Ann, Standup, Review]", copies("title"));
        assertEquals("[Buy oat milk, Pay rent]", column(TASKS, "subject", "accountName = 'My task (Workspace)'"));
        assertEquals("[3, 2]", synced(100));
    }

    @Test
    public void syncFromAUserThePersonaServiceNoLongerListsStillCopiesUnderOneAccount() throws Exception {
        // No container 101 is listed, so the persona lookup for its name fails; it syncs twice.
        event(work, "Lunch");
        task("Buy milk", "Personal");
        sync(101);
        sync(101);
        // Two syncs with no persona name still leave a single copy of Lunch and a single task
        // account, named with the numeric user id.
        assertEquals("[Lunch]", column(Events.CONTENT_URI, "title", "account_name = 'calendar_personal101'"));
        assertEquals("[My task (101)]", column(ACCOUNTS, "displayName", "_sync_account = 'task_personal_101'"));
    }

    @Test
    public void deleteRemovesWhatWasCopiedFromTheUserAndLeavesOthersAlone() throws Exception {
        event(work, "Lunch");
        task("Buy milk", "Personal");
        sync(100);

        // Deleting data for a user that never synced leaves user 100's copies untouched.
        run(new Intent().putExtra("dowhat", "DELETE").putExtra("delete_synced_data_of_user", 101));
        assertEquals("[Lunch]", copies("title"));

        run(new Intent().putExtra("dowhat", "DELETE").putExtra("delete_synced_data_of_user", 100));
        assertEquals("[]", copies("title"));
        // The delete removes user 100's calendar, events, tasks, task account, bookkeeping rows
        // and both preference entries. The originals in Work and Personal stay.
        assertEquals("[]", column(Calendars.CONTENT_URI, "_id", "account_name = 'calendar_personal100'"));
        assertEquals("[Buy milk]", column(TASKS, "subject", null));
        assertEquals("[Personal]", column(ACCOUNTS, "displayName", null));
        assertEquals("[Lunch]", column(Events.CONTENT_URI, "title", null));
        assertEquals("[0, 0]", synced(100));
        assertFalse(Host.app().getSharedPreferences("created_calendars_uris_per_persona_shared_prefs", 0).contains("100"));
        assertFalse(Host.app().getSharedPreferences("firsttimepref", 0).getBoolean("firstTime_Calendar", true));
    }

    @Test
    public void laterSyncKeepsCopiesWhoseIdsHaveMoreDigits() throws Exception {
        // Eleven rows per table take ids past one digit, and compared as text 10 and 11 order
        // before 9. After row 9 is deleted, the second sync must remove only row 9's copy and keep
        // every other copy under its old id.
        for (int i = 1; i <= 11; i++) {
            event(work, "Event " + i);
            task("Task " + i, "Personal");
        }
        sync(100);
        // These copy ids are captured before the delete and must survive the second sync
        // unchanged.
        String events = column(Events.CONTENT_URI, "_id", "account_name = 'calendar_personal100' AND title != 'Event 9'");
        String tasks = column(TASKS, "_id", "accountName = 'My task (Workspace)' AND subject != 'Task 9'");
        cr.delete(Events.CONTENT_URI, "title = 'Event 9'", null);
        cr.delete(TASKS, "subject = 'Task 9'", null);
        sync(100);
        assertEquals(events, copies("_id"));
        assertEquals(tasks, column(TASKS, "_id", "accountName = 'My task (Workspace)'"));
    }

    @Test
    public void aTaskQueryThatGetsNoAnswerKeepsTheCopies() throws Exception {
        task("Buy milk", "Personal");
        sync(100);
        // This bridge answers every query through the default Stub except the task query, which
        // gets null.
        run(syncIntent(new IBridgeService.Stub(Host.app()) {
            @Override
            public CustomCursor queryProvider(String provider, String resource, int user, String[] projection,
                    String selection, String[] args, String sort) throws RemoteException {
                // The other user's provider gives no reply for its tasks this time.
                return "CALENDAR_TASKS".equals(resource) ? null
                        : super.queryProvider(provider, resource, user, projection, selection, args, sort);
            }
        }, 100));
        // With no answer for tasks, the existing task copy and its bookkeeping row are kept. The
        // event count is 0 because this test adds no event.
        assertEquals("[Buy milk]", column(TASKS, "subject", "accountName = 'My task (Workspace)'"));
        assertEquals("[0, 1]", synced(100));
    }

    @Test
    public void aSyncQueuedBehindAnotherUsersSyncStillRuns() throws Exception {
        // Users 100 and 101 wait on a busy bridge, one on each queue; 102 queues behind 101, and
        // 101 asks again.
        Host.addContainer(101, "Second");
        Host.addContainer(102, "Third");
        event(work, "Lunch");
        CountDownLatch bridgeBusy = new CountDownLatch(1);
        // One service instance receives all four commands, and each start id is the user number.
        ServiceController<RCPCalendarSyncer> syncer = Robolectric.buildService(RCPCalendarSyncer.class).create();
        for (int user : new int[] {100, 101, 102, 101}) {
            syncer.withIntent(syncIntent(busyBridge(bridgeBusy), user)).startCommand(0, user);
        }
        // Opening the latch releases every query that is waiting on it at once.
        bridgeBusy.countDown();
        awaitStop(syncer);
        // Only user 102 is checked: it was queued behind 101, and its sync must still have run
        // before the syncer stopped.
        assertEquals("[My calendars (Third)]", column(Calendars.CONTENT_URI, "name", "account_name = 'calendar_personal102'"));
    }

    @Test
    public void aDeleteQueuedBehindAnotherUsersSyncStillRuns() throws Exception {
        Host.addContainer(101, "Second");
        Host.addContainer(102, "Third");
        event(work, "Lunch");
        sync(100);
        // 101 and 102 wait on a busy bridge, one on each queue; the delete of 100 queues behind 102.
        CountDownLatch bridgeBusy = new CountDownLatch(1);
        ServiceController<RCPCalendarSyncer> syncer = Robolectric.buildService(RCPCalendarSyncer.class).create();
        // The start ids 1, 2 and 3 follow the order in which the commands are queued.
        syncer.withIntent(syncIntent(busyBridge(bridgeBusy), 101)).startCommand(0, 1);
        syncer.withIntent(syncIntent(busyBridge(bridgeBusy), 102)).startCommand(0, 2);
        syncer.withIntent(new Intent().putExtra("dowhat", "DELETE").putExtra("delete_synced_data_of_user", 100))
                .startCommand(0, 3);
        bridgeBusy.countDown();
        awaitStop(syncer);
        // The delete of user 100, queued last, still ran and left no copied events for 100.
        assertEquals("[]", copies("title"));
    }

    // A bridge whose queries wait until the latch opens.
    private static IBridgeService busyBridge(final CountDownLatch bridgeBusy) {
        return new IBridgeService.Stub(Host.app()) {
            @Override
            public CustomCursor queryProvider(String provider, String resource, int user, String[] projection,
                    String selection, String[] args, String sort) throws RemoteException {
                // Each query blocks until the latch opens and is then answered by the default
                // Stub. An interrupt is turned into a RemoteException, like a failed binder call.
                try {
                    bridgeBusy.await();
                } catch (InterruptedException e) {
                    throw new RemoteException(e.toString());
                }
                return super.queryProvider(provider, resource, user, projection, selection, args, sort);
            }
        };
    }

    @Test
    public void aFailingBatchOrParentLookupCostsOnlyTheRowsItHolds() throws Exception {
        // Registers FailingCalendar for the calendar authority, so this sync's batches and parent
        // lookups go through it.
        Robolectric.buildContentProvider(FailingCalendar.class).create("com.android.calendar");
        event(work, "Lunch");
        long standup = event(work, "Standup", "rrule", "FREQ=WEEKLY", "duration", "P1800S", "_sync_id", "s1");
        event(work, "Moved", "original_id", standup, "original_sync_id", "s1", "originalInstanceTime", 1L);
        event(work, "Moved again", "original_id", standup, "original_sync_id", "s1", "originalInstanceTime", 2L);
        // There are more tasks than the refused first task batch holds, so at least one task lies
        // past it and is copied.
        for (int i = 1; i <= 22; i++) {
            task("Task " + i, "Personal");
        }

        sync(100);
        // Lunch and Standup were in the refused batch, Moved lost its parent lookup, and the first
        // 21 tasks (by id as text: 1, 10 to 19, 2, 20 to 22, 3 to 8) were in the refused task
        // batch: what follows them is still copied.
        assertEquals("[Moved again]", copies("title"));
        assertEquals("[Task 9]", column(TASKS, "subject", "accountName = 'My task (Workspace)'"));
        // The bookkeeping holds one event and one task, matching exactly the copies that were
        // written.
        assertEquals("[1, 1]", synced(100));
    }

    /** The calendar app failing: it refuses the first batch for each table and the first parent lookup. */
    public static class FailingCalendar extends DeviceAppsProvider {
        /**
         * Names of the tables whose first batch has already been refused.
         */
        private final Set<String> refused = new HashSet<String>();
        /**
         * Set by the first parent lookup, which fails; every later lookup succeeds.
         */
        private boolean lookupFailed;

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
                throws OperationApplicationException {
            // The table name is the first path segment of the first operation's URI. Set.add
            // returns true only the first time a name is seen, so only the first batch per table
            // throws.
            if (refused.add(ops.get(0).getUri().getPathSegments().get(0))) {
                throw new OperationApplicationException("refused");
            }
            return super.applyBatch(ops);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only queries that select on customAppPackage count as parent lookups. The first one
            // throws, and every other query reaches the real provider.
            if ("customAppPackage=?".equals(selection) && !lookupFailed) {
                lookupFailed = true;
                throw new IllegalStateException("busy");
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    // Plays the bridge: starts the provider service with the binderBundle it reads, takes the reply.
    private String serve(String resource, String... projection) {
        // rows is read right after handleIntent, so the test relies on the reply being sent before
        // handleIntent returns.
        final List<String> rows = new ArrayList<String>();
        IMessenger.Stub reply = new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                Cursor c = ((Bundle) msg.obj).getParcelable("RESULT");
                // Rows are taken only when msg.what is 1, and any other reply leaves the list
                // empty. The loop stops once moveToPosition passes the last row.
                for (int i = 0; msg.what == 1 && c.moveToPosition(i); i++) {
                    rows.add(c.getString(0) + "|" + c.getString(1));
                }
            }
        };
        Bundle binderBundle = new Bundle();
        binderBundle.putParcelable("messenger", new Messenger(reply));
        binderBundle.putString("providerName", "Calendar");
        binderBundle.putString("resourceName", resource);
        binderBundle.putStringArray("projection", projection);
        binderBundle.putString("sanitizeData", "true");
        // handleIntent runs the service's onHandleIntent directly on the test thread.
        Robolectric.buildIntentService(RCPCalendarProvider.class,
                new Intent().putExtra("binderBundle", binderBundle)).create().handleIntent();
        return rows.toString();
    }

    private static Intent syncIntent(IBridgeService bridge, int user) {
        Bundle binderBundle = new Bundle();
        // The syncer reaches the bridge through this messenger's binder, which is the local Stub
        // object itself.
        binderBundle.putParcelable("proxy", new Messenger(bridge.asBinder()));
        return new Intent(Host.app(), RCPCalendarSyncer.class).putExtra("binderBundle", binderBundle)
                .putExtra("syncing_from_user", user);
    }

    private void sync(int user) throws Exception {
        run(syncIntent(new IBridgeService.Stub(Host.app()), user));
    }

    private void run(Intent intent) throws Exception {
        // Each run builds a fresh service, starts it with start id 1, waits for it to stop itself,
        // and then destroys it.
        awaitStop(Robolectric.buildService(RCPCalendarSyncer.class, intent).create().startCommand(0, 1));
    }

    // The syncer works on its own threads and stops itself when its queues are empty.
    private static void awaitStop(ServiceController<RCPCalendarSyncer> syncer) throws Exception {
        // Polls up to 200 × 50 ms, 10 s in all, for the service to call stopSelf; if it has not,
        // the assertion below fails.
        for (int i = 0; i < 200 && !shadowOf(syncer.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue("syncer stopped", shadowOf(syncer.get()).isStoppedBySelf());
        syncer.destroy();
    }

    private String copies(String column) {
        return column(Events.CONTENT_URI, column, "account_name = 'calendar_personal100'");
    }

    // Event and task rows kept in the syncer's own tables for the user.
    private static String synced(int user) {
        // The database is opened read-only so that counting cannot change it, and it is closed in
        // finally even if a count throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("CalendarDataSyncDataBase.db")
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return "[" + db.compileStatement("SELECT count(*) FROM EVENTS_SYNC_TABLE WHERE _id_persona = " + user)
                    .simpleQueryForLong() + ", " + db.compileStatement(
                    "SELECT count(*) FROM TASKS_SYNC_TABLE WHERE personaId = " + user).simpleQueryForLong() + "]";
        } finally {
            db.close();
        }
    }

    private String column(Uri uri, String column, String where) {
        List<String> out = new ArrayList<String>();
        // Ordering by _id gives a fixed order for the list comparisons, and try-with-resources
        // closes the cursor.
        try (Cursor c = cr.query(uri, new String[] {column}, where, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out.toString();
    }

    private long event(long calendar, String title, Object... more) {
        // Every event spans 0 to 3600000 ms, one hour from the epoch, unless extra pairs override
        // these values.
        ContentValues v = values("calendar_id", calendar, "title", title, "dtstart", 0L, "dtend", 3600000L);
        v.putAll(values(more));
        // A recurring event gives its length as duration, so dtend is cleared whenever duration is
        // present.
        if (v.containsKey("duration")) {
            v.putNull("dtend");
        }
        return id(cr.insert(Events.CONTENT_URI, v));
    }

    private long task(String subject, String account, Object... more) {
        // accountKey 1 is the key given to the Personal account in setUp.
        ContentValues v = values("subject", subject, "accountName", account, "accountKey", 1);
        v.putAll(values(more));
        return id(cr.insert(TASKS, v));
    }

    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as text through String.valueOf, so 604800000L becomes
            // '604800000'. An odd number of arguments throws ArrayIndexOutOfBoundsException.
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    private static long id(Uri uri) {
        // parseId reads the row id from the last path segment of the URI that insert returns.
        return ContentUris.parseId(uri);
    }
}
