/*
 * Defines and creates the three-table SQLite schema behind ContactsRCPDBInterface and migrates
 * older files to schema version 3. The column name constants are public so the interface can build
 * its queries from them. SQLiteOpenHelper calls onCreate for a new file or onUpgrade for an older
 * one, then onOpen on every open, which is where foreign-key enforcement is switched on. The data
 * table's foreign key and cascade make raw contact rows the parents of data rows.
 */
package com.samsung.knox.rcp.components.contacts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DataBaseHelper.class.getSimpleName() + "_"
            + UserHandle.myUserId();

    /**
     * Group mappings have their own autoincrement _id. Version is declared as text, so numbers
     * written to it are stored as text.
     */
    public static final String CONTACTS_GROUP_TABLE_NAME = "CONTACTS_GROUP_SYNC_TABLE";
    public static final String GROUPS_ID = "_id";
    public static final String GROUPS_ID_CONTAINER = "_id_container";
    public static final String GROUPS_ID_ORIGINAL = "_id_original";
    public static final String GROUP_VERSION = "groups_version";
    public static final String GROUPS_PERSONA_ID = "groups_persona_id";

    public static final String RAW_CONTACTS_TABLE_NAME = "RAW_CONTACTS_SYNC_TABLE";
    public static final String RAW_CONTACTS_CONTAINER_ID = "_id_raw_container";
    public static final String RAW_CONTACTS_ORIGINAL_ID = "_id_raw_original";
    public static final String RAW_CONTACTS_VERSION = "raw_contacts_version";
    public static final String RAW_CONTACTS_PERSONA_ID = "raw_contacts_persona_id";
    public static final String RAW_CONTACTS_HASH_VALUE = "raw_contacts_hash_value";

    public static final String CONTACTS_DATA_TABLE_NAME = "CONTACTS_DATA_SYNC_TABLE";
    public static final String DATA_RAW_ID_ORIGINAL = "data_raw_id_original";
    public static final String DATA_RAW_ID_CONTAINER = "data_raw_id_container";

    public static final String DATA_ID_ORIGINAL = "data_id_original";
    public static final String DATA_ID_CONTAINER = "data_id_container";
    public static final String DATA_VERSION = "data_version";
    public static final String DATA_HASH_VALUE = "data_hash_value";
    public static final String DATA_PERSONA_ID = "data_persona_id";

    private static final String DATABASE_NAME = "DataSyncDataBase.db";
    /**
     * Raising this runs onUpgrade on devices that hold a lower version; onUpgrade only handles
     * steps up to 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String CREATE_DATABASE_GROUP_TABLE = "create table " + CONTACTS_GROUP_TABLE_NAME
            + "(" + GROUPS_ID + " integer primary key autoincrement, " + GROUPS_ID_ORIGINAL
            + " integer not null, " + GROUPS_ID_CONTAINER + " integer not null, " + GROUP_VERSION
            + " text not null, " + GROUPS_PERSONA_ID + " integer default -1" + ");";

    /**
     * The composite primary key lets the same original raw id appear once per user id.
     */
    private static final String CREATE_DATABASE_CONTACTS_TABLE = "create table "
            + RAW_CONTACTS_TABLE_NAME + "(" + RAW_CONTACTS_CONTAINER_ID + " integer not null, "
            + RAW_CONTACTS_ORIGINAL_ID + " integer not null, " + RAW_CONTACTS_VERSION
            + " text not null, " + RAW_CONTACTS_PERSONA_ID + " integer default -1, "
            + RAW_CONTACTS_HASH_VALUE + " integer default -1, primary key(" + RAW_CONTACTS_ORIGINAL_ID
            + ", " + RAW_CONTACTS_PERSONA_ID  + ")" + ");";

    /**
     * Each data row is unique per original raw id, original data id and user id, and must point to
     * an existing raw contact row with the same original raw id and user id; deleting that parent
     * row removes its data rows.
     */
    private static final String CREATE_DATABASE_DATA_TABLE = "create table "
            + CONTACTS_DATA_TABLE_NAME + "(" + DATA_RAW_ID_ORIGINAL + " integer not null , "
            + DATA_RAW_ID_CONTAINER + " integer not null, " + DATA_ID_ORIGINAL
            + " integer not null, " + DATA_ID_CONTAINER + " integer not null, " + DATA_VERSION
            + " integer default 0, " + DATA_HASH_VALUE + " integer default -1, " + DATA_PERSONA_ID
            + " integer default -1, primary key(" + DATA_RAW_ID_ORIGINAL + ", " + DATA_ID_ORIGINAL
            + "," + DATA_PERSONA_ID + ") , FOREIGN KEY(" + DATA_RAW_ID_ORIGINAL + " , "
            + DATA_PERSONA_ID + ") REFERENCES " + RAW_CONTACTS_TABLE_NAME + "("
            + RAW_CONTACTS_ORIGINAL_ID + " , " + RAW_CONTACTS_PERSONA_ID + ")"
            + "  ON DELETE CASCADE );";

    public DataBaseHelper(Context mContext) {
        super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(TAG, "onCreate , Creation of tables");
        db.execSQL(CREATE_DATABASE_GROUP_TABLE);
        db.execSQL(CREATE_DATABASE_CONTACTS_TABLE);
        db.execSQL(CREATE_DATABASE_DATA_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase mSQlLiteDatabase) {
        super.onOpen(mSQlLiteDatabase);
        // SQLite leaves foreign keys off on each connection by default, so without this the data
        // table's cascade and reference checks would not run; read-only handles are skipped.
        if (!mSQlLiteDatabase.isReadOnly()) {
            mSQlLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Steps run in order and each is guarded by oldVersion, so an upgrade from 1 to 3 applies
        // both, while one from 2 to 3 skips the hash column step.
        if (oldVersion < 2 && newVersion >= 2) {
            Log.w(TAG, "onUpgrade, Altering table to add column Hash Value");
            String QUERY_DATABASE_ALTER_COL_HASH = "ALTER TABLE " + RAW_CONTACTS_TABLE_NAME
                    + " ADD COLUMN " + RAW_CONTACTS_HASH_VALUE + " integer default -1;";
            db.execSQL(QUERY_DATABASE_ALTER_COL_HASH);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            Log.w(TAG,
                    "onUpgrade, Creation of Temp table and Copying records from TABLE_CONTACTS");
            // SQLite cannot change a table's primary key in place, so the raw contacts table is
            // rebuilt: create a copy with the composite key, copy the rows, drop the old table and
            // rename the copy.
            String CREATE_CONTACTS_TEMP = "create table " + RAW_CONTACTS_TABLE_NAME
                    + "_TEMP" + " (" + RAW_CONTACTS_CONTAINER_ID + " integer not null, " + RAW_CONTACTS_ORIGINAL_ID
                    + " integer not null, " + RAW_CONTACTS_VERSION + " text not null, "
                    + RAW_CONTACTS_PERSONA_ID + " integer default -1, " + RAW_CONTACTS_HASH_VALUE
                    + " integer default -1, primary key(" + RAW_CONTACTS_ORIGINAL_ID + ", "
                    + RAW_CONTACTS_PERSONA_ID + ")" + ");";

            String INSERT_CONTACTS_TEMP = "insert into " + RAW_CONTACTS_TABLE_NAME
                    + "_TEMP select " + RAW_CONTACTS_CONTAINER_ID + " , " + RAW_CONTACTS_ORIGINAL_ID
                    + " , " + RAW_CONTACTS_VERSION + " , " + RAW_CONTACTS_PERSONA_ID + " , "
                    + RAW_CONTACTS_HASH_VALUE + " from " + RAW_CONTACTS_TABLE_NAME + ";";
            db.execSQL(CREATE_CONTACTS_TEMP);
            // If two old rows share an original id and user id, this copy violates the new key and
            // execSQL throws, which aborts the upgrade.
            db.execSQL(INSERT_CONTACTS_TEMP);
            db.execSQL("DROP TABLE IF EXISTS " + RAW_CONTACTS_TABLE_NAME);
            db.execSQL("ALTER TABLE " + RAW_CONTACTS_TABLE_NAME + "_TEMP RENAME TO "
                    + RAW_CONTACTS_TABLE_NAME);

            Log.w(TAG, "onUpgrade, Creating a Data table ");
            // Created after the rebuild so that its foreign key refers to the renamed table with
            // the composite key.
            db.execSQL(CREATE_DATABASE_DATA_TABLE);
        }
        // Runs on every upgrade whatever the versions, so all group mappings are dropped and
        // recreated empty, while raw contact rows survive the steps above.
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_GROUP_TABLE_NAME);
        db.execSQL(CREATE_DATABASE_GROUP_TABLE);
    }
}
