package com.samsung.knox.rcp.components.calendar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.knox.rcp.components.util.Log;

/**
 * Maps calendar events and tasks between a persona and the container by row ID. Call open() before
 * any query, insert or delete, because every method uses the database field that open() sets.
 */
public class CalendarRCPDBInterface {

	private final String TAG = "CalendarRCPDBInterface";
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;
	/**
	 * Names the columns of CONTACTS_GROUP_SYNC_TABLE. No method in this class reads it.
	 */
	private String[] allGroupsColumns = { "_id",
			"_id_original", "_id_container",
			"groups_version" };

	public CalendarRCPDBInterface(Context context) {
		dbHelper = new DataBaseHelper(context);
	}

	/**
	 * Sets the database field. Every other data method dereferences it, so calling them first
	 * throws NullPointerException.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns all synced events
	 * @param sortOrder - the sort order
	 * @return cursor of Events
	 */

	public Cursor getAllEvents(String sortOrder) {
		return database.query("EVENTS_SYNC_TABLE", null,
				null,
				null, null, null, sortOrder);
	}

	/**
	 * Returns all synced events for an original persona
	 * @param personaId - the persona id
	 * @param sortOrder - the sort order
	 * @return cursor of Events
	 */
	public Cursor getAllEventsForPersona(int personaId, String sortOrder) {
		return database.query("EVENTS_SYNC_TABLE", null,
				"_id_persona" + "=?",
				new String[]{String.valueOf(personaId)}, null, null, sortOrder);
	}
	/**
	 * Returns all synced tasks for an original persona
	 * @param personaId - the persona id
	 * @param sortOrder - the sort order
	 * @return cursor of tasks
	 */
	public Cursor getAllTasksForPersona(int personaId, String sortOrder) {
		return database.query("TASKS_SYNC_TABLE", null,
				"personaId" + "=?",
				new String[]{String.valueOf(personaId)}, null, null, sortOrder);
	}

	/**
	 * The where clause is passed raw with no bind arguments. A null clause deletes every row in
	 * EVENTS_SYNC_TABLE.
	 */
	public int deleteEvent(String whereClause) {
		Log.d("DataBaseInterface", " deleteEvent whereClause "+ whereClause);
		return database.delete("EVENTS_SYNC_TABLE",
				whereClause, null);
	}

	public int deleteTask(String whereClause) {
		Log.d("DataBaseInterface", " deleteEvent whereClause "+ whereClause);
		// String.valueOf never returns null, so this always deletes, and -1 is never returned. As
		// with events, a null clause removes every row.
		return (String.valueOf(whereClause) != null) ? database.delete("TASKS_SYNC_TABLE",
				whereClause, null) : -1;
	}

	/**
	 * Inserts a new event entry in to the events database with IDs
	 * @param id_original - the ID in the persona
	 * @param id_container - the ID in the RCP
	 * @param id_persona - the Persona ID
	 * @return the row ID of the newly inserted row
	 */
	public long insertEvent(long id_original, long id_container, long id_persona) {
		// _id is left out so the autoincrement key assigns it. insert returns -1 if the row cannot
		// be written.
		ContentValues cv = new ContentValues();
		cv.put("_id_original", id_original);
		cv.put("_id_container", id_container);
		cv.put("_id_persona", id_persona);
		return database.insert("EVENTS_SYNC_TABLE", null, cv);
	}

	/**
	 * Inserts a new task entry in the tasks database with IDs
	 * @param id_original
	 * @param id_container
	 * @param personaId
	 * @return the row ID of the newly inserted row
	 */
	public long insertTask(long id_original, long id_container, int personaId) {
		ContentValues cv = new ContentValues();
		cv.put("_id_original", id_original);
		cv.put("_id_container", id_container);
		// Tasks key the persona as "personaId", while events use "_id_persona". Using the wrong
		// name misses the column.
		cv.put("personaId", personaId);
		return database.insert("TASKS_SYNC_TABLE", null, cv);
	}

	/**
	 * Looks up the RCP event ID for an event ID of a persona
	 * @param oriId - the id in the persona
	 * @param personaId
	 * @return ID in the RCP, or -1 if not found
	 */
	public long getConEventIdForOriEventId(long oriId, int personaId) {
		long conId = -1;

		Cursor cursor = database.query("EVENTS_SYNC_TABLE",
				null,
				"_id_original" + "=? AND " + "_id_persona" + "=?",
				new String[]{String.valueOf(oriId), String.valueOf(personaId)}, null, null, null);
		try {
			// When several rows match the same original ID and persona, only the first row's
			// container ID is returned.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// getColumnIndex returns -1 for an unknown column. The check keeps getLong from
				// being handed a bad index.
				if(cursor.getColumnIndex("_id_container") < 0)
				{
					Log.d(TAG, "ColumnIndex is negative");
					conId = -1;
				}
				else
					conId = cursor.getLong(cursor.getColumnIndex("_id_container"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conId;
	}

	/**
	 * Looks up the RCP task ID for a task ID of a persona
	 * @param oriId - the id in the persona
	 * @param personaId
	 * @return ID in the RCP, or -1 if not found
	 */
	public long getConTaskIdForOriTaskId(long oriId, int personaId) {
		long conId = -1;

		Cursor cursor = database.query("TASKS_SYNC_TABLE",
				null,
				"_id_original" + "=? AND " + "personaId" + "=?",
				new String[]{String.valueOf(oriId), String.valueOf(personaId)}, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Same lookup as for events, but it filters on the tasks table's "personaId"
				// column.
				if(cursor.getColumnIndex("_id_container") < 0)
				{
					Log.d(TAG, "ColumnIndex is negative");
					conId = -1;
				}
				else
					conId = cursor.getLong(cursor.getColumnIndex("_id_container"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conId;
	}

	/**
	 * Pair every beginTransaction with endTransaction, usually in a finally block. Call
	 * setTransactionSuccessful before endTransaction, or the work rolls back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
}
