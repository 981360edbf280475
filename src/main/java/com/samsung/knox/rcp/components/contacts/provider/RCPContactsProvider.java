/*
 * Answers contact queries sent in the intent's "binderBundle" extra and replies through the
 * Messenger stored in that bundle. Action "CALLER_INFO" queries a caller-supplied URI and replies
 * with what=2; any other action copies the query parameters into fields, picks raw contacts,
 * groups or the data table by providerName/resourceName, and replies with what=1. Each query
 * result is copied into a CursorWindow through CrossProcessCursorWrapper.fillWindow and wrapped in
 * a CustomCursor placed under "RESULT". getContacts(Bundle) must fill the fields before
 * getContacts() reads them. The three contacts queries add filters excluding the personal account
 * type and knox-prefixed account types.
 */
package com.samsung.knox.rcp.components.contacts.provider;

import android.app.IntentService;
import android.content.CustomCursor;
import android.content.Intent;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.samsung.knox.rcp.components.util.Log;

import java.util.Arrays;

public class RCPContactsProvider extends IntentService {
    /**
     * The user id suffix separates log lines written by the same service running under different
     * users.
     */
    private String TAG = "RCPContactsProvider_"+UserHandle.myUserId();
    private String providerName, resourceName;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private String[] projection;
    /**
     * Keeps its earlier value when a request omits "containerId", because the getter defaults to
     * the current field.
     */
    private int containerId;
    /**
     * Reset to false by every getContacts(Bundle) call that lacks the key, so the starred filter
     * never carries over between requests.
     */
    private boolean syncOnlyFavoritesContactsPolicy = false;

    public RCPContactsProvider() {
        super("IntentAsyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CustomCursor cursor = null;
        Bundle result = new Bundle();
        try {
            Log.d(TAG, " IntentAsyncService onHandleIntent()");
            // If the intent has no extras, the resulting exception is caught below and no reply is
            // sent.
            Bundle bd = (Bundle) intent.getExtras().get("binderBundle");
            if(bd != null) {
                Messenger msger = (Messenger) bd.get("messenger");
                if(msger != null) {
                    Message msg = Message.obtain();
                    String action = bd.getString("action", null);

                    // Matched case-insensitively; a null or unknown action goes to the contacts
                    // branch.
                    if ("CALLER_INFO".equalsIgnoreCase(action)){
                        msg.what = 2;
                        try {
                            // Failures are caught here so a reply is still sent, with a null
                            // "RESULT".
                            cursor = getCallerInfoDetails(bd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result.putParcelable("RESULT", cursor);
                    }
                    else {
                    msg.what = 1;
                        // getContacts(Bundle) catches its own exceptions and returns null, so this
                        // branch also always replies once the Messenger is present.
                        cursor = getContacts(bd);
                    result.putParcelable("RESULT", cursor);
                }
                    msg.obj = result;
                    msger.send(msg);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the send succeeded, since the outer catch falls through to here.
        if (cursor != null)
        {
            cursor.close();
        }
        Log.d(TAG, " IntentAsyncService My Job is done");
    }

    /**
     * Copies request parameters into fields, then runs the query that reads them; sortOrder and
     * containerId keep their previous values when absent, the others become null.
     */
    CustomCursor getContacts(Bundle bd) {
        CustomCursor cr = null;
        providerName = bd.getString("providerName", null);
        resourceName = bd.getString("resourceName", null);
        containerId = bd.getInt("containerId", containerId);
        projection = bd.getStringArray("projection");
        selection = bd.getString("selection", null);
        selectionArgs = bd.getStringArray("selectionArgs");
        sortOrder = bd.getString("sortOrder", sortOrder);
        syncOnlyFavoritesContactsPolicy = bd.getBoolean("syncOnlyFavoritesContactsPolicy", false);
        try {
            cr = getContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }

    /**
     * Returns null for a null name, a providerName other than "Contacts", or an unrecognised
     * resourceName.
     */
    CustomCursor getContacts() {
        if(providerName != null && resourceName != null) {
            if(providerName.equals("Contacts")) {
                if(resourceName.equals("RAW_CONTACTS")) {
                    CustomCursor data = getRawContacts(projection, selection, selectionArgs, sortOrder);

                    if (data != null) {
                        Log.d(TAG, "Count returned is " + data.getCount());
                        data.getCount();
                        return data;
                    }
                }
                else if(resourceName.equals("GROUPS_CONTACTS")) {
                    CustomCursor data = getGroupsData(projection, selection, selectionArgs, sortOrder);

                    if (data != null) {
                        Log.d(TAG, "Count for groups returned is " + data.getCount());
                    }
                    return data;
                }
                else if(resourceName.equals("DATA_CONTACTS")) {
                    Log.d(TAG, "Request received for DataSyncConstants.CONTACTS_DATA_TABLE");
                    CustomCursor data = getDataTableData(projection, selection, selectionArgs, sortOrder);
                    if (data != null) {
                        Log.d(TAG, "Count for CONTACTS_DATA_TABLE returned is " + data.getCount());
                    }
                    return data;
                }
            }

        }
        else {
            Log.d(TAG, "getContacts. providerName or resourceNmae is null. Do nothing");
        }
        return null;
    }

    CustomCursor getDataTableData(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "getDataTableData (values from syncer) projection : " + Arrays.toString(projection));
        Log.d(TAG, "getDataTableData (values from syncer) selection : " + selection);
        Log.d(TAG, "getDataTableData (values from syncer) selectionArgs : " + Arrays.toString(selectionArgs));
        Log.d(TAG, "getDataTableData (values from syncer) sortOrder : " + sortOrder);

        // '%' in the second argument makes NOT LIKE a prefix test, so any account type starting
        // with the knox string is excluded, while the personal type must match exactly.
        String selectiontemp = "account_type<>? AND account_type NOT LIKE ?";
        String selectionArgstemp[] = { "vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox%"};

        // The caller's arguments come first so they line up with the caller's placeholders.
        // Example: selection "mimetype=?" with args ["x"] becomes "mimetype=? AND account_type<>?
        // AND account_type NOT LIKE ?" with ["x", personal, knox%].
        if (selection != null && !selection.trim().equals("")) {
            selectiontemp = selection + " AND " + selectiontemp;

            String[] temp;

            if (selectionArgs != null && selectionArgs.length > 0) {

                temp = new String[selectionArgs.length + selectionArgstemp.length];

                for (int i = 0; i < temp.length; i++) {
                    temp[i] = (i < selectionArgs.length) ? selectionArgs[i] : selectionArgstemp[i - selectionArgs.length];
                }
            } else {
                // Used when the caller's selection has no arguments; when selection is null or
                // blank the caller's selectionArgs are dropped and only the filter applies.
                temp = selectionArgstemp;
            }
            selectionArgstemp = temp;
        }

        Log.d(TAG, "getDataTableData (values after adding filters) selection : " + selectiontemp);
        Log.d(TAG, "getDataTableData (values after adding filters) selectionArgs : " + Arrays.toString(selectionArgstemp));

        Cursor data = this.getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection, selectiontemp, selectionArgstemp, sortOrder);

        if(data != null) {
            data.moveToFirst();
            CursorWindow rcpWindow = new CursorWindow("MyCursorWindow");
            data.moveToFirst();
            CrossProcessCursorWrapper crossProcessCursor = new CrossProcessCursorWrapper(data);
            // Copies rows starting at position 0 into the window that backs the returned
            // CustomCursor.
            crossProcessCursor.fillWindow(0, rcpWindow);
            CustomCursor cs = new CustomCursor(rcpWindow);
            // Column names come from the result cursor, so a null projection still yields named
            // columns.
            cs.setColumnNames(data.getColumnNames());
            if (crossProcessCursor != null)
                crossProcessCursor.close();
            if (cs != null) {
                Log.d(TAG, "getDataTableData returns value " + cs.getCount());
            }
            return cs;
        }
        else {
            Log.d(TAG, "getDataTableData returns null ");
        }

        return null;
    }

    CustomCursor getGroupsData(String[] projection, String selection, String[] selectionArgs, String sortOrder){
        TelephonyManager telephonyManager = new TelephonyManager(this );
        Log.d(TAG, "getGroupsData (values from syncer)"+ Arrays.toString(projection) + " "+ selection +" "+sortOrder);
        // Keeps only rows with deleted=0 and excludes group ids 1, 2 and 3; placeholder count must
        // equal the argument count, six here.
        String selectiontemp ="account_type<>? AND account_type NOT LIKE ? AND _id NOT IN (?,?,?)  AND deleted=?";
        String selectionArgstemp[] = { "vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox%", "1", "2", "3", "0" };
        if (telephonyManager.isVoiceCapable()) {/* This means it is a phone */
            // Voice-capable devices also exclude group id 4, giving four id placeholders and seven
            // arguments.
            selectiontemp ="account_type<>? AND account_type NOT LIKE ? AND _id NOT IN (?,?,?,?)  AND deleted=?";
            selectionArgstemp = new String[]{"vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox%", "1", "2", "3", "4", "0"};
        }
        Log.d(TAG, "getGroupsData (values after adding filters)"+ Arrays.toString(projection) + " "+ selectiontemp +" "+ Arrays.toString(selectionArgstemp)+" "+sortOrder);
        // Unlike the other queries, the caller's selection and selectionArgs are not used; only
        // the fixed filter applies.
        Cursor data = this.getApplicationContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                projection, selectiontemp, selectionArgstemp, sortOrder);

        if(data != null) {
            CursorWindow rcpWindow = new CursorWindow("MyCursorWindow");
            data.moveToFirst();
            CrossProcessCursorWrapper crossProcessCursor = new CrossProcessCursorWrapper(data);
            crossProcessCursor.fillWindow(0, rcpWindow);
            CustomCursor cs = new CustomCursor(rcpWindow);
            // Names come from the requested projection, not from the cursor as in
            // getDataTableData.
            cs.setColumnNames(projection);
            if (crossProcessCursor != null)
                crossProcessCursor.close();
            if (cs != null) {
                Log.d(TAG, "getGroups returns value " + cs.getCount());
            }
            return cs;
        }
        else {
            Log.d(TAG, "getGroups returns null ");
        }

        return null;
    }

    CustomCursor getRawContacts(String[] projection, String selection, String[] selectionArgs, String sortOrder){
        String selectiontemp = "", temp="";
        String selectionArgstemp[] = null;
        // The caller's selection is kept ahead of the filter, which also requires deleted=0.
        temp = (selection == null)?"account_type<>? AND account_type NOT LIKE ? AND deleted=?"
                :selection+" AND account_type<>? AND account_type NOT LIKE ? AND deleted=?";
        // The favourites policy adds starred=1, extending the argument array to four entries.
        if (syncOnlyFavoritesContactsPolicy){
            selectiontemp = temp + " AND starred=?";
            selectionArgstemp = new String[]{"vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox%", "0", "1"};
        }
        else {
            selectiontemp = temp;
            selectionArgstemp = new String[]{"vnd.sec.contact.phone_personal", "vnd.sec.contact.phone_knox%", "0"};
        }
        // Caller arguments are merged only when both selection and selectionArgs are non-null,
        // placed first. Example: selection "contact_id=?" with ["5"] and policy off gives ["5",
        // personal, knox%, "0"].
        if (selection != null && selectionArgs != null) {
            String[] temparr = Arrays.copyOf(selectionArgs, selectionArgs.length + selectionArgstemp.length);
            System.arraycopy(selectionArgstemp, 0, temparr, selectionArgs.length, selectionArgstemp.length);
            selectionArgstemp = temparr;
        }
        Log.d(TAG, " getRawContacts() START");

        Cursor data = this.getApplicationContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                        projection, selectiontemp, selectionArgstemp, sortOrder);

        if(data != null) {
            // No moveToFirst here; fillWindow is given the start position directly.
            CursorWindow rcpWindow = new CursorWindow("MyCursorWindow");
            CrossProcessCursorWrapper crossProcessCursor = new CrossProcessCursorWrapper(data);
            crossProcessCursor.fillWindow(0, rcpWindow);
            CustomCursor cs = new CustomCursor(rcpWindow);
            cs.setColumnNames(projection);
            if (crossProcessCursor != null)
                crossProcessCursor.close();
            if (cs != null) {
                Log.d(TAG, "getRawContacts returns value " + cs.getCount());
            }
            return cs;
        }
        else {
            Log.d(TAG, "getRawContacts returns null ");
        }
        return null;
    }
    private CustomCursor getCallerInfoDetails(Bundle bundleParams) {
        CustomCursor remoteCursor = null;
        Log.d(TAG, "getCallerInfoDetails():  called ");
        // fetching caller info
        String contactRefUriAsString = bundleParams.getString("contactRefUriAsString");
        // A missing URI string leaves remoteCursor null, which onHandleIntent still sends back.
        if (contactRefUriAsString == null) {
            Log.d(TAG, "Rorre: getCallerInfoDetails():  contactRefUriAsString is null");
        } else {
            Uri contactRefUri = Uri.parse(contactRefUriAsString);
            Cursor cursor =
                    RCPContactsProvider.this.
                            getContentResolver().
                            query(contactRefUri, null, null, null, null);
            if (cursor == null) {
                Log.d(TAG, "Warning: from getCallerInfoDetailsByPhoneNumber(): cursor == null  or empty :-(");
            } else if (cursor.getCount() == 0) {
                Log.d(TAG, "Warning: from getCallerInfoDetailsByPhoneNumber(): cursor is empty");
                cursor.close();
            } else {
                CursorWindow rcpWindow = new CursorWindow("MyCursorWindow");
                CrossProcessCursorWrapper crossProcessCursor = new CrossProcessCursorWrapper(cursor);
                crossProcessCursor.fillWindow(0, rcpWindow);
                remoteCursor = new CustomCursor(rcpWindow);
                // Column names come from the queried cursor because the query uses a null
                // projection.
                remoteCursor.setColumnNames(cursor.getColumnNames());
                if (crossProcessCursor != null)
                    crossProcessCursor.close();
                Log.d(TAG, "remoteCursor has records count: " + remoteCursor.getCount());
            }
        }
        return remoteCursor;
    }
}
