/*
 * Copies raw contacts that were newly added in another user's contacts provider into this
 * container and keeps the sync bookkeeping for them. checkNewContacts reads the highest original
 * raw id already recorded for a user in the local sync database, then calls addNewContacts to
 * fetch every later raw contact and its data rows through the bridge service. addNewContacts
 * queues inserts in ContentProviderOperation batches, computes an XOR hash for each raw contact
 * and each data row, and hands the results to RCPContactsSyncer. The class is a singleton whose
 * Context is stored by the first getInstance(Context) call; getStarredInfoMap needs that context.
 * getStarredInfoMap and refreshGroupSyncMap return maps held in fields, which the next call clears
 * and refills.
 */
package com.samsung.knox.rcp.components.contacts.syncer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.CustomCursor;
import android.content.IBridgeService;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.util.Base64;

import com.samsung.knox.rcp.components.contacts.syncer.util.DataSyncConstants;
import com.samsung.knox.rcp.components.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class RCPContactsSyncWorker {
    /**
     * The tag includes the user id of the running process, so log lines from different users can
     * be told apart.
     */
    static final String TAG = "RCPContactsSyncWorker_" + UserHandle.myUserId();

    /**
     * True only on "eng" builds; it gates the extra START/END debug logs.
     */
    private static boolean KNOX_DEBUG = "eng".equals(SystemProperties.get("ro.build.type"));
    /*
     * Static instance of the class
     */
    static RCPContactsSyncWorker sInstance = null;

    /*
     * Application context
     */
    static Context mCtx = null;
    HashMap<Integer, Integer> mStarredInfoMap = new HashMap<Integer, Integer>();   // raw contact id <-> starred
    /**
     * Keyed by user id; each inner map links an original group id to its container group id, as
     * loaded by refreshGroupSyncMap.
     */
    HashMap<Integer, HashMap<Integer,Integer>> mGroupSyncMaps = new HashMap<Integer, HashMap<Integer, Integer>>();
    /*
     * Private Constructor is needed for implementing Singleton
     */
    private RCPContactsSyncWorker() {
    }

    /*
     * getInstance() is a static method. It creates the single instance of the
     * class on first use. This method is used by various activities to
     * interact with this class
     */
    public static RCPContactsSyncWorker getInstance(final Context ctx) {
        // The context is stored only when the instance is first created; a later call's ctx is
        // ignored.
        if (sInstance == null) {
            sInstance = new RCPContactsSyncWorker();
            mCtx = ctx;
        }
        return sInstance;
    }

    public static RCPContactsSyncWorker getInstance() {
        // Returns null until getInstance(Context) has run once.
        return sInstance;
    }

    public void checkNewContacts(Context ctx, RCPContactsSyncer syncer, int user) {
        //check new Contacts
        int recentSyncedRawId = -1;
        SQLiteDatabase db = syncer.contactsRcpDb.getDatabase();
        if (KNOX_DEBUG) Log.d(TAG, "checkNewContacts START");
        if (syncer.mPm != null) {
            Cursor cursor = null;
            try {
                // The query is narrowed to this user's rows, so each user resumes from its own
                // last synced raw id.
                cursor = db.rawQuery("select max(_id_raw_original) from RAW_CONTACTS_SYNC_TABLE where raw_contacts_persona_id="
                        +user, null);
                if (cursor != null && cursor.moveToNext()) {
                    recentSyncedRawId = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
            Log.d(TAG, "checkNewContacts recentSyncedRawId : " + recentSyncedRawId);
            // The value stays -1 only if the query throws or returns no row, and then nothing is
            // added.
            if (recentSyncedRawId != -1) {
                addNewContacts(ctx, syncer, syncer.mBridgeService, user, recentSyncedRawId);
            }
            if (KNOX_DEBUG) Log.d(TAG, "checkNewContacts END");
        } else {
            Log.d(TAG, "PersonaManager is null");
        }

    }

    /*
     * This method adds the raw contacts inserted after the last synced one and computes
     * their hash values. Hash value (hv) is calculated per column using the following method.
     *  hv = hv XOR (hi * seq)
     *  seq starts with an initial value and gets incremented per column.
     */

    public static void addNewContacts(Context ctx, RCPContactsSyncer syncer, final IBridgeService mBridgeService, int mUserId, int mRecentSyncedRawId) {
        CustomCursor mOrig_data_cur = null, mOrig_raw_cur = null;

        // mStartId and mLastId bound the raw id range of the current data query, and
        // mTotalBackRefIndex is the position the next insert takes in ops.
        int mStartId = 0, mLastId = 0, mTotalBackRefIndex = 0;
        // Used twice: as the number of raw contacts covered by one data query, and as the ops
        // count above which a batch is applied.
        final int OPS_SIZE = 100;
        final int START_CHECKSUM = 1234;
        boolean shouldSync = true;
        boolean errOccured = false;

        Log.d(TAG, "addNewContacts() START from provider : " + mUserId);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        try {
            // Ascending _id order lets the data query below be bounded by the first and last id of
            // each group of raw contacts.
            mOrig_raw_cur = mBridgeService.queryProvider("Contacts", "RAW_CONTACTS", mUserId,
                    DataSyncConstants.ORI_RAWCONTACTS_PROJECTION, " _id > " + mRecentSyncedRawId, null, "_id ASC");
        } catch (Exception e) {
            Log.e(TAG, "Exception during addNewContacts() mBridgeService.queryProvider();  " + Log.getStackTraceString(e));
            return;
        }
        // On a null or empty cursor errOccured skips all work; only the empty cursor needs closing
        // here.
        if (mOrig_raw_cur == null) {
            Log.d(TAG, "orig_raw_cur is null");
            errOccured = true;
        } else {
            if (!mOrig_raw_cur.moveToFirst()) {
                Log.d(TAG, "addNewContacts: orig_raw_cur is empty for userOrPersonaId = " + mUserId + "; returning...");
                syncer.closeCursor(mOrig_raw_cur);
                errOccured = true;
            }
        }

        if (!errOccured) {
            try {
                // Loop over raw contacts table
                int mCount_orig_raw_cur = mOrig_raw_cur.getCount();
                Log.d(TAG, "No of Newly Inserted Raw contact : " + mCount_orig_raw_cur);
                int mIndex_data_cur = 0;
                for (int mIndex_raw_cur = 0; mIndex_raw_cur < mCount_orig_raw_cur; mIndex_raw_cur++) {
                    //start of a new batch: query the data rows of its raw contacts
                    if (mIndex_raw_cur % OPS_SIZE == 0) {
                        // For example, with 250 raw contacts at index 200, 200+100 exceeds 250, so
                        // mLastIndex is 250 and the ids at positions 200 and 249 bound the query.
                        int mLastIndex = (mIndex_raw_cur + OPS_SIZE <= mCount_orig_raw_cur ? mIndex_raw_cur + OPS_SIZE : mCount_orig_raw_cur);
                        if (mOrig_raw_cur.moveToPosition(mIndex_raw_cur))
                            mStartId = mOrig_raw_cur.getInt(mOrig_raw_cur.getColumnIndex("_id"));
                        if (mOrig_raw_cur.moveToPosition(mLastIndex - 1))
                            mLastId = mOrig_raw_cur.getInt(mOrig_raw_cur.getColumnIndex("_id"));

                        Log.d(TAG, "addNewContacts, batch No : " + ((mIndex_raw_cur / OPS_SIZE) + 1) + " ,mStartId : " + mStartId + " , mLastId : "
                                + mLastId);
                        syncer.closeCursor(mOrig_data_cur);
                        // Data rows are ordered by raw_contact_id then _id, matching the raw
                        // cursor's order, so one forward pass over both cursors pairs each raw
                        // contact with its rows.
                        mOrig_data_cur = mBridgeService.queryProvider("Contacts", "DATA_CONTACTS", mUserId,
                                DataSyncConstants.ORI_DATA_PROJECTION, "raw_contact_id >= " + mStartId
                                + " AND raw_contact_id <= " + mLastId, null,
                                "raw_contact_id ASC , _id ASC ");
                        if (mOrig_data_cur == null || !mOrig_data_cur.moveToFirst()) {
                            Log.d(TAG, "addNewContacts: orig_data_cur is empty for userOrPersonaId = " + mUserId
                                    + "mStartID : " + mStartId + " , mLastID :" + mLastId);
                            // Returning here ends the whole method, so later raw contacts are not
                            // processed; the finally block still closes both cursors.
                            return;
                        }
                        mIndex_data_cur = 0;
                        // Moving back to the current row is required because reading mLastId moved
                        // the raw cursor to the group's last row.
                        mOrig_raw_cur.moveToPosition(mIndex_raw_cur);
                    }
                    long mOrig_Raw_Id = mOrig_raw_cur.getLong(mOrig_raw_cur.getColumnIndex("_id"));
                    RCPContactsSyncer.RawContactInfo mRawContactInfo = new RCPContactsSyncer.RawContactInfo(mOrig_Raw_Id);
                    //get the right raw contact and create the builder
                    syncer.insertRawContact(ops, mOrig_raw_cur, mUserId, mRawContactInfo);
                    // The raw contact's own insert is taken to be at this position in ops, and
                    // insertData receives it as the back reference for the data rows.
                    int mBackRefIndex = mTotalBackRefIndex++;
                    mRawContactInfo.setRawBackRefValue(mBackRefIndex);
                    int mHashValue = 0x12345678;
                    int mIndex = mOrig_raw_cur.getColumnIndex("_id");
                    String mData = mOrig_raw_cur.getString(mIndex);
                    // Worked example: for _id "7", "7".hashCode() is 55, 55<<3 is 440, and
                    // 0x12345678 ^ 440 gives 0x123457C0.
                    mHashValue = mHashValue ^ (mData.hashCode() << 3);
                    // The sequence keeps rising across all data rows of this raw contact, so an
                    // equal value in another column or row adds a different term.
                    int mSequenceChecksum = START_CHECKSUM;

                    // while data belongs to this raw
                    for (; mIndex_data_cur < mOrig_data_cur.getCount(); mIndex_data_cur++) {
                        long mData_Raw_Id = mOrig_data_cur.getLong(mOrig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[17]));
                        // A row of another raw contact ends this one's data; the cursor is not
                        // advanced, so the next raw contact starts at that row.
                        if (mOrig_Raw_Id != mData_Raw_Id) {
                            // dont incement forward
                            Log.d(TAG, "computeHashValue , Raw_contact_id :" + mOrig_Raw_Id + " , Hash_Value : " + mHashValue);
                            mRawContactInfo.setHashValue(mHashValue);
                            break;
                        } else {
                            long mOrig_Data_Id = mOrig_data_cur.getLong(mOrig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19]));
                            //get data backref index and keep incrementing for next data
                            syncer.insertData(ops, mOrig_data_cur, mBackRefIndex, mUserId, true);
                            RCPContactsSyncer.DataRecordInfo mDataRecordInfo = new RCPContactsSyncer.DataRecordInfo(mOrig_Data_Id);

                            // mTotalBackRefIndex still holds the ops size from before insertData,
                            // so this is the position of the data row's own insert.
                            mDataRecordInfo.setDataBackRefValue(mTotalBackRefIndex);
                            mDataRecordInfo.setData_Version(mOrig_data_cur.getInt(mOrig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20])));
                            int mDataHashValue = 0x12345678 ^ (Long.toString(mOrig_Data_Id).hashCode() << 3);
                            int mDataSeqChecksum = START_CHECKSUM;
                            for (int dindex = 1; dindex < 19; dindex++) {
                                if ((dindex == mOrig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[19])) &&
                                        (dindex == mOrig_data_cur.getColumnIndex(DataSyncConstants.ORI_DATA_PROJECTION[20])))
                                    continue;
                                // Both counters advance for null columns too, so a value's weight
                                // depends on its column position.
                                mSequenceChecksum++;
                                mDataSeqChecksum++;
                                if (!mOrig_data_cur.isNull(dindex)) {
                                    if (mOrig_data_cur.getType(dindex) != Cursor.FIELD_TYPE_BLOB) {
                                        mData = mOrig_data_cur.getString(dindex);
                                        // Example: for "abc" with sequence 1235, "abc".hashCode()
                                        // is 96354 and 96354*1235 = 118997190, which is XORed in;
                                        // larger products wrap as int arithmetic.
                                        mHashValue = mHashValue ^ (mData.hashCode() * mSequenceChecksum);
                                        mDataHashValue = mDataHashValue ^ (mData.hashCode() * mDataSeqChecksum);
                                    } else {
                                        // Blobs are turned into Base64 text so they can be hashed
                                        // as strings like the other columns.
                                        mHashValue = mHashValue ^ (Base64.encodeToString(mOrig_data_cur.getBlob(dindex), Base64.DEFAULT).hashCode() * mSequenceChecksum);
                                        mDataHashValue = mDataHashValue ^ (Base64.encodeToString(mOrig_data_cur.getBlob(dindex), Base64.DEFAULT).hashCode() * mDataSeqChecksum);
                                    }
                                }
                            }
                            //data hashValue calculated
                            Log.d(TAG, "computeDataHashValue , Raw_contact_id :" + mOrig_Raw_Id + " , mOrig_Data_Id : " + mOrig_Data_Id + " , Hash_Value : " + mDataHashValue);
                            mDataRecordInfo.setDataHashValue(mDataHashValue);

                            // A skipped system group membership added no insert: it gets no record.
                            if (mTotalBackRefIndex < ops.size()) mRawContactInfo.addDataRecordInfo(mOrig_Data_Id, mDataRecordInfo);
                            // Resyncing with ops.size() keeps later back references right whether
                            // insertData added zero, one or more operations.
                            mTotalBackRefIndex = ops.size();
                            // Advancing the cursor keeps it in step with mIndex_data_cur, which
                            // the for loop increments.
                            mOrig_data_cur.moveToNext();
                        }
                    }

                    //data cursor exhausted for this raw contact
                    if (mIndex_data_cur == mOrig_data_cur.getCount()) {
                        Log.d(TAG, "computeHashValue , Raw_contact_id :" + mOrig_Raw_Id + " , Hash_Value : " + mHashValue);
                        mRawContactInfo.setHashValue(mHashValue);
                    }

                    syncer.addRawContactInfo(mRawContactInfo.getOrig_Raw_Id(), mRawContactInfo);
                    // Example: once the ops count reaches 101, or after the last raw contact, the
                    // queued operations are applied.
                    if (mTotalBackRefIndex > OPS_SIZE || mIndex_raw_cur + 1 == mCount_orig_raw_cur) {
                        shouldSync = syncer.applyBatchRawContacts(ops, mUserId);
                        // The next raw insert takes position 0 again, which holds only if ops is
                        // empty after the batch is applied.
                        mTotalBackRefIndex = 0;
                        // The local sync tables are written only after a successful batch, but the
                        // info map is cleared either way.
                        if (shouldSync)  syncer.insertLocalDB(mUserId);
                        syncer.clearRawContactInfoMap();
                    }
                    if (shouldSync) {
                        mOrig_raw_cur.moveToNext();
                    } else {
                        // A failed batch stops the loop, so no later raw contact is processed.
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception during addNewContacts() ;  " + Log.getStackTraceString(e));
            } finally {
                syncer.closeCursor(mOrig_raw_cur);
                syncer.closeCursor(mOrig_data_cur);
            }
            Log.d(TAG, "addNewContacts() END");
        }
    }

    public HashMap<Integer, Integer> getStarredInfoMap() {
        Log.d(TAG, "getStarredInfoMap START");
        // mCtx comes from getInstance(Context); only raw contacts with DELETED=0 are read.
        Cursor starred_con = mCtx.getContentResolver().query(DataSyncConstants.CON_RAW_CONTACTS_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.CommonDataKinds.Contactables.STARRED}, ContactsContract.RawContacts.DELETED + "=0", null, null);
        mStarredInfoMap.clear();

        // A null cursor leaves the map empty.
        while (starred_con != null && starred_con.moveToNext()) {
            mStarredInfoMap.put(starred_con.getInt(0), starred_con.getInt(1));
        }
        Log.d(TAG, "getStarredInfoMap END " + mStarredInfoMap.size());
        if (starred_con != null) starred_con.close();

        // The returned map is the field itself, so the next call clears and refills the same
        // object.
        return mStarredInfoMap;
    }

    public HashMap<Integer, Integer> refreshGroupSyncMap(int userid, RCPContactsSyncer syncer) {
        // Each user's map is created once and reused, so callers keep a reference that later
        // refreshes update.
        HashMap<Integer, Integer> groupSyncMap = mGroupSyncMaps.get(userid);
        if (groupSyncMap == null) {
            groupSyncMap = new HashMap<Integer, Integer>();
            mGroupSyncMaps.put(userid, groupSyncMap);
        }
        Cursor contactsGroupCur=null;
        try {
            contactsGroupCur = syncer.contactsRcpDb.getDatabase().rawQuery("select _id_original, _id_container from CONTACTS_GROUP_SYNC_TABLE where groups_persona_id="+userid, null);
            // The map is cleared only after the query succeeds; if rawQuery throws, the previous
            // mappings stay.
            groupSyncMap.clear();
            while (contactsGroupCur != null && contactsGroupCur.moveToNext()) {
                groupSyncMap.put(contactsGroupCur.getInt(0), contactsGroupCur.getInt(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contactsGroupCur != null) {
                contactsGroupCur.close();
            }
        }
        return groupSyncMap;
    }
}
