/*
 * Answers calendar data requests that arrive as intents and sends the result back through a
 * Messenger carried in the intent. onHandleIntent copies the request parameters into fields.
 * getCalendars reads those fields and routes the request to getEvents or getTasks. Each of these
 * queries the platform event or task provider with its own fixed filters, copies every row into a
 * CursorWindow, optionally blanks a free-text column, and wraps the window in a CustomCursor for
 * the reply. get_exCalendarId adds a calendar_id restriction to event queries, chosen by a CSC
 * feature value.
 */
package com.samsung.knox.rcp.components.calendar.provider;

import android.app.IntentService;
import android.content.CustomCursor;
import android.content.Intent;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.UserHandle;
import android.provider.CalendarContract;

import com.samsung.knox.rcp.components.calendar.syncer.util.DataSyncConstants;
import com.samsung.knox.rcp.components.util.Log;
import com.sec.android.app.CscFeature;

import java.util.Arrays;

public class RCPCalendarProvider extends IntentService {
    /**
     * Request state shared between onHandleIntent, which sets it, and getCalendars, which reads
     * it. IntentService handles intents one at a time, so these fields describe only the intent
     * being handled.
     */
    private String providerName;
    private String resourceName;
    private int containerId;
    private String projection[];
    private String selection;
    private String selectionArgs[];
    private String sortOrder;
    private String sanitizeData;
    /**
     * The log tag carries the current user ID, so log lines from different users can be told
     * apart.
     */
    private String TAG = "RCPCalendarProvider_" + UserHandle.myUserId();
    private String KelvinTAG = "Dorian";
    private final String SANITIZED_TITLE = "-";
    private final String SANITIZED_EVENT_LOCATION = "-";
    private final String SANITIZED_DESCRIPTION = "-";


    public RCPCalendarProvider() {
        super("IntentCalendarAsyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle;
        Bundle bd, rb;
        Messenger msger;
        CustomCursor mcursor = null;
        long appDeadline = System.currentTimeMillis() + 15000;
        try {
            Log.d(TAG, " IntentCalendarAsyncService onHandleIntent() - will get contacts");

            bundle = intent.getExtras();
            // A reply is sent only when the extras hold a binderBundle containing a messenger;
            // otherwise nothing is sent back. Missing extras make this line throw, and the outer
            // catch handles that.
            bd = (Bundle) bundle.get("binderBundle");
            if (null != bd) {
                msger = (Messenger) bd.get("messenger");
                if (null != msger) {
                    Message msg = Message.obtain();
                    // Every reply carries what = 1, with the cursor, or null, under the RESULT
                    // key.
                    msg.what = 1;
                    providerName = bd.getString("providerName", null);
                    resourceName = bd.getString("resourceName", null);
                    // containerId, sortOrder and sanitizeData fall back to the field's current
                    // value. A value from an earlier intent handled by the same service instance
                    // therefore carries over when the bundle lacks the key. providerName,
                    // resourceName and selection reset to null instead.
                    containerId = bd.getInt("containerId", containerId);
                    projection = bd.getStringArray("projection");
                    selection = bd.getString("selection", null);
                    selectionArgs = bd.getStringArray("selectionArgs");
                    sortOrder = bd.getString("sortOrder", sortOrder);
                    sanitizeData = bd.getString("sanitizeData", sanitizeData);

                    Log.d(TAG, " query(" + providerName + ", " + resourceName + ", " + selection + ", " + sortOrder + ", sanitizeData = " + sanitizeData + ")");
                    Bundle b = new Bundle();
                    // A failed query still gets its reply, with a null RESULT.
                    try {
                        mcursor = getCalendars();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    b.putParcelable("RESULT", mcursor);
                    msg.obj = b;
                    msger.send(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("IntentAsyncService ", " IntentAsyncService My Job is done");

        // The cursor is closed only after msger.send has returned or thrown, so it is never closed
        // before the reply is handed over.
        if (mcursor != null) {
            mcursor.close();
        }
    }

    /**
     * Returns null unless providerName is "Calendar" and resourceName is "CALENDAR_EVENTS" or
     * "CALENDAR_TASKS". The other three listed resource names yield null, and so do unknown ones.
     * Both callees replace the selection and selectionArgs passed to them.
     */
    CustomCursor getCalendars() {
        if (null == providerName || null == resourceName) {
            Log.d(TAG, "getContacts. providerName or resourceNmae is null. Do nothing");
            return null;
        }
        Log.v(KelvinTAG, "getCalendars() called");
        if (providerName.equals("Calendar")) {
            CustomCursor results = null;
            Log.v(KelvinTAG, "Provider is a Calendar provider");
            if (resourceName.equals("CALENDAR_EVENTS")) {
                results = getEvents(projection, selection, selectionArgs, sortOrder);
                if (null != results)
                    Log.d(TAG, "Count returned is " + results.getCount());
            } else if (resourceName.equals("CALENDAR_TASKS")) {
                results = getTasks(projection, selection, selectionArgs, sortOrder);
                if (null != results)
                    Log.d(TAG, "Count returned is " + results.getCount());
            } else if (resourceName.equals("CALENDAR_ATTENDEES")) {
            } else if (resourceName.equals("CALENDAR_REMINDERS")) {
            } else if (resourceName.equals("CALENDAR_INSTANCES")) {
            }
            return results;
        } else {
            return null; // Returning null as unknown provider
        }
    }

    /**
     * Queries CalendarContract.Events with the caller's projection and sortOrder. Returns the rows
     * as a CustomCursor left on the first row, or null when the provider returns no cursor.
     */
    CustomCursor getEvents(String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        Log.d(TAG, "getEvents (values from syncer)" + Arrays.toString(projection) + " " + selection + " " + sortOrder);
        // The incoming selection and selectionArgs are discarded. Only rows whose account_name
        // does not start with calendar_personal and whose deleted flag is 0 are kept. The trailing
        // space is needed because get_exCalendarId returns a clause starting with "AND" and no
        // leading space, giving e.g. "... deleted=? AND calendar_id IN (3,5)".
        selection = "account_name NOT LIKE ? AND deleted=? ";
        selection += get_exCalendarId();
        selectionArgs = new String[2];
        selectionArgs[0] = "calendar_personal%";
        selectionArgs[1] = "0";
        Log.d(TAG, "getEvents (values after adding filters)" + Arrays.toString(projection) + " " + selection + " " + Arrays.toString(selectionArgs) + " " + sortOrder);
        result = getApplicationContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs,
                sortOrder);
        CustomCursor mcursor = null;
        if (result != null) {
            result.moveToFirst();
            for (int i = 0; i < result.getCount(); i++) {
                if (result.isAfterLast()) {
                    Log.d(TAG, "getEvents After Last");
                    break;
                }
                result.moveToNext();
            }
            result.moveToFirst();
            // Every row is copied into one CursorWindow, starting from row 0. A window too small
            // for all rows is replaced by one twice its size until they fit.
            CursorWindow window = new CursorWindow("MyCursorWindow");
            result.moveToFirst();
            CrossProcessCursorWrapper pc = new CrossProcessCursorWrapper(result);
            pc.fillWindow(0, window);
            window = growUntilAllRowsFit(pc, window, result.getCount());
            // Sanitizing happens only for the exact string "true". Each non-empty description in
            // the window is overwritten with "-", while null and empty values stay as they are.
            if (sanitizeData != null && sanitizeData.equals("true")) {
                for (int j = 0; j < window.getNumRows(); j++) {
                    String description = window.getString(j, result.getColumnIndex("description"));
                    if (description != null && !description.isEmpty())
                        window.putString(SANITIZED_DESCRIPTION, j, result.getColumnIndex("description"));
                }
            }
            // Column names come from the query result because the window holds only values. The
            // cursor is left on row 0 for the receiver.
            mcursor = new CustomCursor(window);
            mcursor.setColumnNames(result.getColumnNames());
            mcursor.moveToFirst();
            for (int i = 0; i < mcursor.getCount(); i++) {
                if (mcursor.isAfterLast()) {
                    Log.d(TAG, "getEvents After Last");
                    break;
                }
                mcursor.moveToNext();
            }
            mcursor.moveToFirst();
            // Closing the wrapper also closes the query cursor it wraps. The copied rows live on
            // in the window held by mcursor.
            if (pc != null)
                pc.close();
        } else {
            Log.d(TAG, "getEvents returns null ");
            return null;
        }
        if (mcursor != null) {
            Log.d(TAG, "getEvents returns value " + mcursor.getCount());
        }
        return mcursor;
    }


    /**
     * Same steps as getEvents, run against DataSyncConstants.TASK_URI with its own filter and no
     * calendar_id restriction.
     */
    CustomCursor getTasks(String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        Log.d(TAG, "getTasks (values from syncer)" + Arrays.toString(projection) + " " + selection + " " + sortOrder);
        // Again the caller's filter is replaced: tasks whose accountName starts with "My task ("
        // are left out, and so are deleted ones. Nothing is appended here, so no trailing space is
        // needed.
        selection = "accountName NOT LIKE ? AND deleted=?";
        selectionArgs = new String[2];
        selectionArgs[0] = "My task (%";
        selectionArgs[1] = "0";
        Log.d(TAG, "getTasks (values after adding filters)" + Arrays.toString(projection) + " " + selection + " " + Arrays.toString(selectionArgs) + " " + sortOrder);
        result = getApplicationContext().getContentResolver().query(DataSyncConstants.TASK_URI, projection, selection, selectionArgs,
                sortOrder);

        if (result == null) {
            Log.d(TAG, "query result is null");
        }

        CustomCursor mcursor = null;

        if (result != null) {
            result.moveToFirst();
            for (int i = 0; i < result.getCount(); i++) {
                if (result.isAfterLast()) {
                    Log.d(TAG, "getTasks After Last");
                    break;
                }
                result.moveToNext();
            }
            result.moveToFirst();

            CursorWindow window = new CursorWindow("MyCursorWindow");
            result.moveToFirst();
            CrossProcessCursorWrapper pc = new CrossProcessCursorWrapper(result);
            pc.fillWindow(0, window);
            // As for events, a window too small for all rows is replaced by a larger one.
            window = growUntilAllRowsFit(pc, window, result.getCount());
            // For tasks the free-text column is body, and its non-empty values become
            // SANITIZED_DESCRIPTION.
            if (sanitizeData != null && sanitizeData.equals("true")) {
                for (int j = 0; j < window.getNumRows(); j++) {
                    String body = window.getString(j, result.getColumnIndex("body"));
                    if (body != null && !body.isEmpty())
                        window.putString(SANITIZED_DESCRIPTION, j, result.getColumnIndex("body"));
                }
            }
            mcursor = new CustomCursor(window);
            mcursor.setColumnNames(result.getColumnNames());
            mcursor.moveToFirst();
            for (int i = 0; i < mcursor.getCount(); i++) {
                if (mcursor.isAfterLast()) {
                    Log.d(TAG, "getTasks After Last");
                    break;
                }
                mcursor.moveToNext();
            }
            mcursor.moveToFirst();
            if (pc != null)
                pc.close();
        } else {
            Log.d(TAG, "getTasks returns null ");
            return null;
        }
        if (mcursor != null) {
            Log.d(TAG, "getTasks returns value " + mcursor.getCount());
        }
        return mcursor;

    }

    /**
     * Returns window if it holds all rowCount rows of pc. Otherwise replaces it by a window of
     * 4 MB, then of twice the last size, each filled from row 0, until all rows fit.
     */
    private static CursorWindow growUntilAllRowsFit(CrossProcessCursorWrapper pc, CursorWindow window, int rowCount) {
        // Sizes go 4 MB (4L << 20 = 4,194,304 bytes), then 8 MB, 16 MB and so on. For example, if
        // 500 rows only partly fit the default window, they are refilled into 4 MB; if only 320
        // fit there, the next try uses 8 MB. With rowCount 0 the loop never runs. size is a long,
        // so doubling past 1 GB does not wrap negative as an int would.
        for (long size = 4L << 20; window.getNumRows() < rowCount; size *= 2) {
            window.close();
            window = new CursorWindow("MyCursorWindow", size);
            pc.fillWindow(0, window);
        }
        return window;
    }

    /**
     * Returns "" or a clause such as "AND calendar_id IN (3,5)" listing the ID of each calendar
     * kept by the subquery chosen by the CSC feature value. For JAPAN, TAIWAN and HONGKONG the
     * subquery leaves out local calendars named legalHoliday. CHINA also leaves out 24SolarTerms,
     * and KOREA also legalSubstHoliday, while calendars with a null name are kept. Any other
     * value, or a query that finds no row, gives "", and event queries then have no calendar
     * restriction.
     */
    private String get_exCalendarId() {
        String calendar = "";
        String CSC = CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay");

        Cursor mCursor = null;
        try {
            if (CSC.equals("JAPAN")) {
                String s = "name IS NULL OR name NOT IN(select name from Calendars where account_type is 'LOCAL' AND name is 'legalHoliday')";
                mCursor = getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, s, null, null);
            } else if (CSC.equals("TAIWAN")) {
                String s = "name IS NULL OR name NOT IN(select name from Calendars where account_type is 'LOCAL' AND name is 'legalHoliday')";
                mCursor = getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, s, null, null);
            } else if (CSC.equals("HONGKONG")) {
                String s = "name IS NULL OR name NOT IN(select name from Calendars where account_type is 'LOCAL' AND name is 'legalHoliday')";
                mCursor = getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, s, null, null);
            } else if (CSC.equals("CHINA")) {
                String s = "name IS NULL OR name NOT IN(select name from Calendars where account_type is 'LOCAL' AND name IN ('legalHoliday','24SolarTerms'))";
                mCursor = getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, s, null, null);
            } else if (CSC.equals("KOREA")) {
                String s = "name IS NULL OR name NOT IN(select name from Calendars where account_type is 'LOCAL' AND name IN ('legalHoliday','legalSubstHoliday'))";
                mCursor = getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, s, null, null);
            }
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    calendar += "AND calendar_id IN (";
                    Log.d(TAG, " id count fetched " + mCursor.getCount());
                    do {
                        // A comma follows every ID except the last, so the IDs 3, 5 and 9 build
                        // "3,5,9" with no trailing comma before the closing parenthesis.
                        if (!mCursor.isLast()) {
                            calendar = calendar.concat(String.valueOf(mCursor.getInt(0)) + ",");
                        } else {
                            calendar = calendar.concat(String.valueOf(mCursor.getInt(0)));
                        }
                        Log.d(TAG, " calendar " + calendar);

                    } while (mCursor.moveToNext());

                    calendar += ")";
                }
            }
            Log.d(TAG, " final calendar " + calendar);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return calendar;
    }
}
