/*
 * Serves every query, insert, update and delete straight from one SQLite file built from SCHEMA on
 * first open: table() takes the first path segment, readTable() swaps data for data_view, and
 * where() adds the row id, while triggers fill the derived columns.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the device apps that the app reaches through content providers: contacts
 * ("com.android.contacts"), calendar and tasks ("com.android.calendar") and badges
 * ("com.sec.badge"). One SQLite database holds what every
 * user stores (one process stands for every user here), with just the tables and columns the app
 * reads and writes. A URI's first path segment names the table; a second one is a row id. Reads of
 * "data" show the account of the row's raw contact, as the contacts app does; an event shows its
 * calendar's account_name, as the calendar app does.
 */
public class DeviceAppsProvider extends ContentProvider {

    /**
     * Unlike the contacts provider, a raw contact inserted without contact_id becomes its own
     * contact rather than being aggregated with others; unlike the calendar provider, which works
     * out lastDate for a recurrence that has a count or an end, every recurring event gets none
     * here.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, class TEXT,"
                + " badgecount INTEGER DEFAULT 0)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0,"
                + " version INTEGER DEFAULT 1, starred INTEGER DEFAULT 0, display_name TEXT,"
                + " display_name_source INTEGER DEFAULT 0, raw_contact_is_read_only INTEGER DEFAULT 0)",
        "CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL"
                + " BEGIN UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT,"
                + " is_read_only INTEGER DEFAULT 0)",
        "CREATE TRIGGER raw_contact_removed AFTER DELETE ON raw_contacts"
                + " BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END",
        "CREATE VIEW data_view AS SELECT data.*, raw_contacts.account_type AS account_type,"
                + " raw_contacts.account_name AS account_name, raw_contacts.contact_id AS contact_id"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id",
        // A raw contact's version grows when it or its data change; a data row's when it changes.
        "CREATE TRIGGER raw_contact_changed AFTER UPDATE OF starred, display_name, deleted ON raw_contacts"
                + " WHEN new.version = old.version"
                + " BEGIN UPDATE raw_contacts SET version = old.version + 1 WHERE _id = new._id; END",
        "CREATE TRIGGER data_added AFTER INSERT ON data"
                + " BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id; END",
        "CREATE TRIGGER data_changed AFTER UPDATE ON data"
                + " BEGIN UPDATE data SET data_version = old.data_version + 1 WHERE _id = new._id;"
                + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id; END",
        "CREATE TRIGGER data_removed AFTER DELETE ON data"
                + " BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = old.raw_contact_id; END",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, title TEXT, system_id TEXT,"
                + " favorites INTEGER DEFAULT 0, auto_add INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 0,"
                + " group_is_read_only INTEGER DEFAULT 0)",
        // The accounts the contacts app shows ("settings").
        "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)",
        // Calendar and tasks: lastDate is the end of a single event and none for a recurring one,
        // set again when the event's times change; deleting a calendar deletes its events.
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, sync_events INTEGER, ownerAccount TEXT, visible INTEGER)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " account_name TEXT, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER,"
                + " dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT,"
                + " lastDate INTEGER, latitude REAL, longitude REAL, sticker_type INTEGER, _sync_id TEXT,"
                + " eventStatus INTEGER, original_id INTEGER, original_sync_id TEXT,"
                + " originalInstanceTime INTEGER, originalAllDay INTEGER, selfAttendeeStatus INTEGER DEFAULT 0,"
                + " sync_data5 TEXT, customAppPackage TEXT, customAppUri TEXT, deleted INTEGER DEFAULT 0)",
        "CREATE TRIGGER event_added AFTER INSERT ON events BEGIN UPDATE events SET account_name ="
                + " (SELECT account_name FROM calendars WHERE _id = new.calendar_id), lastDate ="
                + " CASE WHEN new.rrule IS NULL THEN new.dtend END WHERE _id = new._id; END",
        "CREATE TRIGGER event_times_changed AFTER UPDATE OF dtstart, dtend, rrule, lastDate ON events"
                + " BEGIN UPDATE events SET lastDate = CASE WHEN new.rrule IS NULL THEN new.dtend END"
                + " WHERE _id = new._id; END",
        "CREATE TRIGGER calendar_removed AFTER DELETE ON calendars"
                + " BEGIN DELETE FROM events WHERE calendar_id = old._id; END",
        "CREATE TABLE TasksAccounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT,"
                + " _sync_account_key INTEGER, _sync_account_type TEXT, selected INTEGER, displayName TEXT)",
        "CREATE TABLE syncTasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, syncServerId TEXT,"
                + " displayName TEXT, _sync_dirty INTEGER, clientId INTEGER, sourceid TEXT, bodyType INTEGER,"
                + " body_size INTEGER, body_truncated INTEGER, due_date INTEGER, utc_due_date INTEGER,"
                + " importance INTEGER, date_completed INTEGER, complete INTEGER, recurrence_type INTEGER,"
                + " recurrence_start INTEGER, recurrence_until INTEGER, recurrence_occurrences INTEGER,"
                + " recurrence_interval INTEGER, recurrence_day_of_month INTEGER,"
                + " recurrence_day_of_week INTEGER, recurrence_week_of_month INTEGER,"
                + " recurrence_month_of_year INTEGER, recurrence_regenerate INTEGER,"
                + " recurrence_dead_occur INTEGER, sensitivity INTEGER, start_date INTEGER,"
                + " utc_start_date INTEGER, parentId INTEGER, subject TEXT, body TEXT, category1 TEXT,"
                + " category2 TEXT, category3 TEXT, mailboxKey INTEGER, accountKey INTEGER, accountName TEXT,"
                + " groupId INTEGER, previousId INTEGER, syncTime INTEGER, deleted INTEGER DEFAULT 0,"
                + " task_order INTEGER)",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "device_apps.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String readTable(Uri uri) {
        String table = table(uri);
        return "data".equals(table) ? "data_view" : table;
    }

    /** Narrows a selection to the row id of the URI, if it has one. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(readTable(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A deleted raw contact and its data are removed at once, whereas the contacts provider
        // only marks a raw contact deleted unless the caller is a sync adapter.
        return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the contacts and calendar providers, which give a MIME type.
        return null;
    }
}
