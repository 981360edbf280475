/*
 * Wraps the writable SQLite database from DataBaseHelper with insert, query, update and delete
 * calls on three mapping tables: groups, raw contacts and contact data, each pairing original ids
 * with container ids for one user id. open() must run before any other call, because the database
 * field stays null until then. close() shuts the helper's handle, and only getRawTableId and
 * getTotalNoOfRecords reopen it themselves. Cursors returned by the query methods belong to the
 * caller. The transaction calls pass straight through, so a caller can batch several writes into
 * one commit.
 */
package com.samsung.knox.rcp.components.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.util.Log;

import java.util.ArrayList;

public class ContactsRCPDBInterface {

    /**
     * Appends the calling user's id so that log lines from different users can be told apart.
     */
    private final String TAG = ContactsRCPDBInterface.class.getSimpleName() + "_"
            + UserHandle.myUserId();

    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;

    public ContactsRCPDBInterface(Context mContext) {
        // Only builds the helper; no database file is opened or created until open().
        dbHelper = new DataBaseHelper(mContext);

    }

    public void open() throws SQLException {
        // getWritableDatabase creates or upgrades the file on first use through DataBaseHelper,
        // and the helper's onOpen turns foreign keys on for this handle.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns rows for one user, ordered by original group id as text, then version, so that rows for
     * the same group are adjacent. The caller must close the cursor.
     */
    public Cursor getAllGroups(int userId) {
        String mUser_id = String.valueOf(userId);
        // Because of the cast, ids 3 and 12 sort as "12" before "3", but equal ids still end up
        // next to each other.
        return database.query(DataBaseHelper.CONTACTS_GROUP_TABLE_NAME, null,
                DataBaseHelper.GROUPS_PERSONA_ID + "=?", new String[] {
                    mUser_id
                }, null, null, "CAST(" + DataBaseHelper.GROUPS_ID_ORIGINAL + " AS TEXT) ASC,"
                        + DataBaseHelper.GROUP_VERSION + " ASC");
    }

    public int deleteGroup(String whcls) {
        Log.d("DataBaseInterface", " deleteGroup  whereClause : " + whcls);
        // The clause is used as-is with no arguments, so the caller must embed any values in it; a
        // null clause deletes every group row of every user.
        return database.delete(DataBaseHelper.CONTACTS_GROUP_TABLE_NAME, whcls, null);
    }

    public long insertGroup(long group_id_original, int group_version, long group_id_container,
            int persona_id) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.GROUPS_ID_ORIGINAL, group_id_original);
        values.put(DataBaseHelper.GROUPS_ID_CONTAINER, group_id_container);
        values.put(DataBaseHelper.GROUP_VERSION, group_version);
        values.put(DataBaseHelper.GROUPS_PERSONA_ID, persona_id);

        // Returns the new row id, or -1 if SQLite rejects the row, since insert reports constraint
        // errors this way instead of throwing.
        return database.insert(DataBaseHelper.CONTACTS_GROUP_TABLE_NAME, null, values);
    }

    public Cursor getAllContacts(int mUserId, String orderBy) {
        String mUser_id = String.valueOf(mUserId);
        // orderBy is passed through unchanged; null leaves the row order to SQLite.
        return database.query(DataBaseHelper.RAW_CONTACTS_TABLE_NAME, null,
                DataBaseHelper.RAW_CONTACTS_PERSONA_ID + "=?", new String[] {
                    mUser_id
                }, null, null, orderBy);
    }

    public long insertContact(long raw_original_id, long raw_container_id,
            int raw_contacts_version, int user_id, int hashValue) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.RAW_CONTACTS_ORIGINAL_ID, raw_original_id);
        values.put(DataBaseHelper.RAW_CONTACTS_CONTAINER_ID, raw_container_id);
        values.put(DataBaseHelper.RAW_CONTACTS_VERSION, raw_contacts_version);
        values.put(DataBaseHelper.RAW_CONTACTS_PERSONA_ID, user_id);
        values.put(DataBaseHelper.RAW_CONTACTS_HASH_VALUE, hashValue);

        // Raw contact rows are keyed by original id plus user id, so a second insert for the same
        // pair returns -1 instead of replacing the first.
        return database.insert(DataBaseHelper.RAW_CONTACTS_TABLE_NAME, null, values);
    }

    public int deleteContact(String whcls) {
        Log.d("DataBaseInterface", " deleteContact  whereClause : " + whcls);
        // With foreign keys on, removing a raw contact row also deletes its rows in the data table
        // through ON DELETE CASCADE.
        return database.delete(DataBaseHelper.RAW_CONTACTS_TABLE_NAME, whcls, null);
    }

    public int updateContact(ContentValues values, String whcls, String[] whArgs) {
        return database.update(DataBaseHelper.RAW_CONTACTS_TABLE_NAME, values, whcls, whArgs);
    }

    public int updateGroup(ContentValues values, String whcls, String[] whArgs) {
        return database.update(DataBaseHelper.CONTACTS_GROUP_TABLE_NAME, values, whcls, whArgs);
    }

    public void deleteAllGroups() {
        // Clears rows for all users, not just one.
        database.delete(DataBaseHelper.CONTACTS_GROUP_TABLE_NAME, null, null);
    }

    public void deleteAllContacts() {
        // Like deleteContact, this cascades and empties the data table too.
        database.delete(DataBaseHelper.RAW_CONTACTS_TABLE_NAME, null, null);
    }

    /**
     * The call order is beginTransaction, the writes, setTransactionSuccessful, then
     * endTransaction; ending without marking success rolls every write back.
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

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public ArrayList<Long> getRawTableId(int user_id) {
        Cursor mCursor = null;
        ArrayList<Long> containerIds = null;
        try {
            if (!database.isOpen()) {
                open();
            }
            // Selects only the container id column, so each row is read at index 0; the user id is
            // an int and goes straight into the clause.
            mCursor = database.query(DataBaseHelper.RAW_CONTACTS_TABLE_NAME,
                    new String[] {
                        DataBaseHelper.RAW_CONTACTS_CONTAINER_ID
                    }, DataBaseHelper.RAW_CONTACTS_PERSONA_ID + " = " + user_id, null, null, null,
                    null);

            // An empty result leaves containerIds null, so callers get null both when there are no
            // rows and when the query fails before the list is made.
            if (mCursor != null && mCursor.getCount() > 0) {
                Log.d(TAG, " getRawTableId mCursor.getCount() : " + mCursor.getCount());
                containerIds = new ArrayList<Long>();
                mCursor.moveToFirst();
                do {
                    containerIds.add(mCursor.getLong(0));
                } while (mCursor.moveToNext());
            }
        } catch (Exception mException) {
            Log.e(TAG, "Exception during getRawTableId():  "
                    + Log.getStackTraceString(mException));
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return containerIds;
    }

    public int getTotalNoOfRecords(String mTABLE_NAME) {
        Cursor mCursor = null;
        int total_records = 0;
        try {
            if (!database.isOpen()) {
                open();
            }
            // Loads every row just to count them, so the cost grows with table size; errors are
            // logged and yield 0.
            mCursor = database.query(mTABLE_NAME, null, null, null, null, null, null);
            if (mCursor != null) {
                total_records = mCursor.getCount();
            }
        } catch (Exception mException) {
            Log.e(TAG,
                    "Exception during getTotalNoOfRecords():  " + Log.getStackTraceString(mException));
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return total_records;
    }

    public long insertData(long mRaw_id_original, long mRaw_id_container, long mData_id_original,
            long mData_id_container, int mOrig_data_version, int mDataHashValue, int mUserId) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.DATA_RAW_ID_ORIGINAL, mRaw_id_original);
        values.put(DataBaseHelper.DATA_RAW_ID_CONTAINER, mRaw_id_container);
        values.put(DataBaseHelper.DATA_ID_ORIGINAL, mData_id_original);
        values.put(DataBaseHelper.DATA_ID_CONTAINER, mData_id_container);
        values.put(DataBaseHelper.DATA_VERSION, mOrig_data_version);
        values.put(DataBaseHelper.DATA_HASH_VALUE, mDataHashValue);
        values.put(DataBaseHelper.DATA_PERSONA_ID, mUserId);
        // The data table's foreign key needs a raw contact row with the same original raw id and
        // user id, so insertContact must run first or this returns -1.
        return database.insert(DataBaseHelper.CONTACTS_DATA_TABLE_NAME, null, values);
    }

    public int deleteData(String mWhereClause) {
        Log.d(ContactsRCPDBInterface.class.getSimpleName(), " deleteData  whereClause : "
                + mWhereClause);
        // As with deleteContact, the caller supplies the full clause with its values embedded.
        return database.delete(DataBaseHelper.CONTACTS_DATA_TABLE_NAME, mWhereClause, null);
    }

    public int updateData(ContentValues mContentValues, String mWhereClause, String[] mWhereArgs) {
        return database.update(DataBaseHelper.CONTACTS_DATA_TABLE_NAME, mContentValues, mWhereClause,
                mWhereArgs);
    }

    public Cursor getDataRecords(int mOrig_raw_id, int mCont_raw_id, int mUser_id) {
        String user_id = String.valueOf(mUser_id);
        String orig_raw_id = String.valueOf(mOrig_raw_id);
        String cont_raw_id = String.valueOf(mCont_raw_id);

        // Narrows the result to one raw contact mapping for one user and sorts by original data id
        // numerically, since that column is an integer.
        return database.query(DataBaseHelper.CONTACTS_DATA_TABLE_NAME, null,
                DataBaseHelper.DATA_PERSONA_ID + "=? AND " + DataBaseHelper.DATA_RAW_ID_ORIGINAL
                        + "=? AND " + DataBaseHelper.DATA_RAW_ID_CONTAINER + "=?", new String[] {
                        user_id, orig_raw_id, cont_raw_id
                }, null, null, DataBaseHelper.DATA_ID_ORIGINAL + " ASC ");
    }

}
