/*
 * Copies rows from the contacts provider's raw contacts and data tables into standalone in-memory
 * cursors. Each query method runs a content resolver query, copies the result from row 0 into a
 * new CursorWindow through a CrossProcessCursorWrapper, then wraps that window in a CustomCursor
 * with column names attached. The provider cursor is closed before returning, so callers only
 * receive the copied window. getListIds builds a comma-separated id string from a long array.
 */
package com.sec.knox.bridge.operations;

import android.content.Context;
import android.content.CustomCursor;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWindow;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sec.knox.bridge.util.Log;

public class ExchangeContactData {

    /**
     * Content URIs of the raw contacts and data tables, held as public static fields.
     */
    public static Uri CON_RAW_CONTACTS_URI = RawContacts.CONTENT_URI;
    public static Uri CON_DATA_URI = Data.CONTENT_URI;

    /**
     * Columns of one data row: MIME type, primary flags, the generic DATA1 to DATA15 slots, the
     * owning raw contact id and the super-primary flag.
     */
    public static final String[] CONTACT_DATA_PROJECTION = new String[]{
            Data.MIMETYPE,
            Data.IS_PRIMARY,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA11,
            Data.DATA12,
            Data.DATA13,
            Data.DATA14,
            Data.DATA15,
            Data.RAW_CONTACT_ID,
            Data.IS_SUPER_PRIMARY,
    };

    public static final String[] CONTACT_RAWCONTACTS_PROJECTION = new String[]{
            RawContacts.VERSION,
            RawContacts.CONTACT_ID,
            RawContacts._ID,
            RawContacts.STARRED,
            RawContacts.DISPLAY_NAME_PRIMARY,
            RawContacts.DISPLAY_NAME_SOURCE
    };

    /**
     * Builds the list by starting from "0" and appending ", id" for each element, so {5, 7} gives
     * "0, 5, 7"; a null or empty array gives the empty string.
     */
    public static String getListIds(long[] idList) {
        String ret = "";
        if (idList != null && idList.length != 0) {
            ret = "0";
            for (int i = 0; i < idList.length; ++i) {
                ret += ", " + idList[i];
            }
        }
        return ret;
    }

    /**
     * Queries raw contacts with the given projection and selection, with no selection arguments or
     * sort order, and returns null when the resolver returns null.
     */
    public static CustomCursor getRawContacts(Context context, String[] columns, String selection) {
        Log.d("ExchangeData", "getRawContacts() START");

        CustomCursor cursor = null;
        Cursor contactsCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, columns, selection,
            null, null);

        if (contactsCursor != null) {
            CursorWindow cw = new CursorWindow("MyCursorWindow");
            CrossProcessCursorWrapper wrapper = new CrossProcessCursorWrapper(contactsCursor);

            // Copies the result into the window starting at row 0, so the returned cursor no
            // longer depends on the provider cursor.
            wrapper.fillWindow(0, cw);

            cursor = new CustomCursor(cw);
            // Column names come from the requested projection, not from the query result, so they
            // must match the columns actually returned.
            cursor.setColumnNames(columns);

            // Closing the wrapper closes the wrapped provider cursor as well; the copied window
            // stays usable.
            if (wrapper != null) wrapper.close();

            if (cursor != null) {
                Log.d("ExchangeData", "getRawContacts returns value " + cursor.getCount());
                cursor.setAutoClose(true);
            }
        } else
            Log.d("ExchangeData", "getRawContacts returns null ");
        return cursor;
    }

    /**
     * Same copy-into-window flow as getRawContacts, but for the data table, and returns null when
     * the query fails.
     */
    public static CustomCursor getContactData(Context context, String[] columns, String selection) {
        Log.d("ExchangeData", "getContactData() START");
        CustomCursor cursor = null;
        Cursor dataCursor = context.getContentResolver().query(Data.CONTENT_URI, columns, selection, null,
            null);

        if (dataCursor != null) {
            dataCursor.moveToFirst();
            for (int i = 0; i < dataCursor.getCount(); i++) {
                if (dataCursor.isAfterLast()) {
                    Log.d("ExchangeData", "getDataTableData After Last");
                    break;
                }
                for (int j = 0; j < columns.length; j++) {
                }
                dataCursor.moveToNext();

            }
            dataCursor.moveToFirst();
            CursorWindow cw = new CursorWindow("MyCursorWindow");
            dataCursor.moveToFirst();
            CrossProcessCursorWrapper wrapper = new CrossProcessCursorWrapper(dataCursor);
            wrapper.fillWindow(0, cw);
            cursor = new CustomCursor(cw);
            // Unlike getRawContacts, the names are read from the provider cursor, which must still
            // be open at this point.
            cursor.setColumnNames(dataCursor.getColumnNames());
            if (wrapper != null) wrapper.close();
            if (cursor != null) {
                Log.d("ExchangeData", "getContactData returns count " + cursor.getCount());
                cursor.setAutoClose(true);
            }
            return cursor;
        }
        Log.d("ExchangeData", "getContactData() END");
        return null;
    }

}
