/*
 * Creates and versions the SQLite file that holds four ID-mapping tables, for contact groups, raw
 * contacts, calendar events and calendar tasks, each storing IDs on the original side and on the
 * container side. The event and task tables also record a persona ID, which defaults to -1 when an
 * insert does not give one. SQLiteOpenHelper calls onCreate when the file is first made and
 * onUpgrade when DATABASE_VERSION is above the stored version. An upgrade drops all four tables
 * and rebuilds them empty, so no mapping survives it.
 */
package com.samsung.knox.rcp.components.calendar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.knox.rcp.components.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {


	/**
	 * Raising this runs onUpgrade, which erases the stored event and task mappings and the
	 * contact tables kept here.
	 */
	private static final int DATABASE_VERSION = 1;

	// create table contacts_group_sync:
	private static final String DATABASE_CREATE_CON_GROUP_SYNC_TABLE = "create table "
			+ "CONTACTS_GROUP_SYNC_TABLE" + "("
			+ "_id"
			+ " integer primary key autoincrement, "
			+ "_id_original" + " integer not null, "
			+ "_id_container" + " integer not null, "
			+ "groups_version" + " text not null);";

	// create table raw_contacts_sync:
	private static final String DATABASE_CREATE_CON_RAW_CONTACT_SYNC_TABLE = "create table "
			+ "RAW_CONTACTS_SYNC_TABLE" + "("
			+ "_id"
			+ " integer primary key autoincrement, "
			+ "_id_raw_contact_id_container" + " integer not null, "
			+ "_id_raw_contact_id_original" + " integer not null, "
			+ "_id_raw_container" + " integer not null, "
			+ "_id_raw_original" + " integer not null, "
			+ "raw_contacts_version" + " text not null);";

	// create table events_sync:
	private static final String DATABASE_CREATE_CALENDAR_EVENT_SYNC_TABLE = "create table "
			+ "EVENTS_SYNC_TABLE" + "("
			+ "_id"
			+ " integer primary key autoincrement, "
			+ "_id_original" + " integer not null, "
			+ "_id_container" + " integer not null,"
			+ "_id_persona" + " integer default "
            + "-1" + ");";


	// create table tasks_sync:
	private static final String DATABASE_CREATE_CALENDAR_TASK_SYNC_TABLE = "create table "
			+ "TASKS_SYNC_TABLE" + "("
			+ "_id"
			+ " integer primary key autoincrement, "
			+ "_id_original" + " integer not null, "
			+ "_id_container" + " integer not null, "
			+ "personaId" + " integer default "
            + "-1" + ");";

	private static final String DATABASE_NAME = "CalendarDataSyncDataBase.db";

	public DataBaseHelper(Context context) {
		// No table exists until a caller first asks for a readable or writable database. That
		// request is what makes onCreate or onUpgrade run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// A plain CREATE TABLE without IF NOT EXISTS fails if the table is already there. So these
		// statements run only on a fresh file, or after the drops in onUpgrade.
		database.execSQL(DATABASE_CREATE_CON_GROUP_SYNC_TABLE);
		database.execSQL(DATABASE_CREATE_CON_RAW_CONTACT_SYNC_TABLE);
		database.execSQL(DATABASE_CREATE_CALENDAR_EVENT_SYNC_TABLE);
		database.execSQL(DATABASE_CREATE_CALENDAR_TASK_SYNC_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DataBaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Every table that onCreate makes is dropped, so it can create them all again.
		db.execSQL("DROP TABLE IF EXISTS "
				+ "CONTACTS_GROUP_SYNC_TABLE");
		db.execSQL("DROP TABLE IF EXISTS "
				+ "RAW_CONTACTS_SYNC_TABLE");
		db.execSQL("DROP TABLE IF EXISTS "
				+ "EVENTS_SYNC_TABLE");
		db.execSQL("DROP TABLE IF EXISTS "
				+ "TASKS_SYNC_TABLE");
		// After the drops the schema is identical to a fresh install, with empty tables and
		// autoincrement counters starting over.
		onCreate(db);
	}

}
