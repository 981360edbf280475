/*
 * Holds process-wide sync state and the fixed query inputs for copying call log, calendar event
 * and task rows through content providers. The boolean flags are static and package-private, so
 * every class in this package reads and writes the same values, and all of them start false each
 * time the process starts. The URIs select the providers to query. The projections are positional:
 * code that reads a cursor by column index depends on each array's order, so paired arrays must be
 * changed together.
 */
package com.samsung.knox.rcp.components.calendar.syncer.util;

import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CallLog;

public class DataSyncConstants {
    /**
     * Three flag sets follow, one each for call log, calendar and contacts: init done, init
     * started, and currently running. Nothing here resets them, so any class that sets one must
     * clear it itself.
     */
    static boolean initCallLogFlag = false;
    static boolean initCalendarFlag = false;
    static boolean initContactsFlag = false;

    static boolean initCallLogStartFlag = false;
    static boolean initCalendarStartFlag = false;
    static boolean initContactsStartFlag = false;

    static boolean isRunningCallLogFlag = false;
    static boolean isRunningCalendarFlag = false;
    static boolean isRunningContactsFlag = false;

    /**
     * These two flags track the service check and whether the service is active. Like the others
     * they live only in memory and are lost when the process dies.
     */
    static boolean isRunningServiceCheckFlag = false;

    static boolean isServiceActive = false;


    /**
     * Visible to this package and to subclasses; it is not final, so an assignment changes it for
     * every reader.
     */
    protected static String PREF_NAME = "DB_BRIDGE_INIT_SYNC";

    public static Uri CON_CALENDAR_URI = CalendarContract.Calendars.CONTENT_URI;

    public static Uri CON_EVENT_URI = Events.CONTENT_URI;
    /**
     * The calendar URIs above come from the framework's CalendarContract, but this one and the two
     * task URIs are parsed from fixed strings, so they resolve only if a provider with that
     * authority is installed.
     */
    public static Uri CON_LOGS_URI = Uri.parse("content://sec_container_1.logs/historys");
    public static Uri TASK_URI = Uri.parse("content://com.android.calendar/syncTasks");
    public static final Uri TASK_ACCOUNT_URI = Uri
            .parse("content://com.android.calendar/TasksAccounts");

    /**
     * 26 columns in total: the first 16 are CallLog.Calls constants and the last 10 are plain
     * names, which the queried call-log provider must also expose.
     */
    public static final String[] ORI_CALLLOG_PROJECTION = new String[] {
        CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
        CallLog.Calls.TYPE, CallLog.Calls.NEW, CallLog.Calls.CACHED_NAME,
        CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL,
        CallLog.Calls.COUNTRY_ISO, CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.CACHED_LOOKUP_URI,
        CallLog.Calls.CACHED_MATCHED_NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER,
        CallLog.Calls.CACHED_PHOTO_ID, CallLog.Calls.CACHED_FORMATTED_NUMBER,
        "frequent", "e164_number", "cnap_name",
        "cdnip_number", "country_code", "cityid",
        "fname", "lname", "bname",
        "contactid"
    };


	/**
	 * Index comments give cursor positions. It lines up with CON_CALENDAR_PROJECTION at every
	 * index except 0 and 16: here 0 is the event _ID and 16 is ORIGINAL_ID, while there 0 is
	 * CUSTOM_APP_PACKAGE and 16 is _ID, so index-based copying between the two must handle those
	 * positions separately.
	 */
	public static final String[] ORI_CALENDAR_PROJECTION = new String[] {
		Events._ID,       // 0 Instances.EVENT_ID
		Events.TITLE,       // 1
		Events.DTSTART,               // 2
		Events.EVENT_TIMEZONE,        // 3
		Events.ALL_DAY,         // 4
		Events.RRULE,			//5
		Events.LAST_DATE,	//6
		Events.DURATION,	//7
		Events.DTEND,		// 8
		Events.DESCRIPTION,	//9
		Events.EVENT_LOCATION,	//10
		"latitude",	//11
		"longitude",	//12
		"sticker_type", //13
		Events._SYNC_ID, //14
		Events.STATUS, //15
		Events.ORIGINAL_ID, //16
		Events.ORIGINAL_SYNC_ID, //17
		Events.ORIGINAL_INSTANCE_TIME, //18
		Events.ORIGINAL_ALL_DAY, //19
		Events.SELF_ATTENDEE_STATUS, //20
		Events.SYNC_DATA5, //21
	};

	public static final String[] CON_CALENDAR_PROJECTION = new String[] {
		Events.CUSTOM_APP_PACKAGE,
		Events.TITLE,       // 1,
		Events.DTSTART,               // 2,
		Events.EVENT_TIMEZONE,        // 3,
		Events.ALL_DAY,         // 4,
		Events.RRULE,			//5,
		Events.LAST_DATE,	//6,
		Events.DURATION,	//7,
		Events.DTEND,		// 8,
		Events.DESCRIPTION,	//9,
		Events.EVENT_LOCATION,	//10,
		"latitude",	//11,
		"longitude",	//12,
		"sticker_type", //13,
		Events._SYNC_ID, //14,
		Events.STATUS, //15,
		Events._ID, //16,
		Events.ORIGINAL_SYNC_ID, //17,
		Events.ORIGINAL_INSTANCE_TIME, //18,
		Events.ORIGINAL_ALL_DAY, //19,
		Events.SELF_ATTENDEE_STATUS, //20,
		Events.SYNC_DATA5,
	};


	/**
	 * Same 22 columns as ORI_CALENDAR_PROJECTION plus setLunar at index 22.
	 * CON_CALENDAR_PROJECTION_LOCAL extends its partner the same way, so indexes 0 to 21 mean the
	 * same thing in the plain and LOCAL forms.
	 */
	public static final String[] ORI_CALENDAR_PROJECTION_LOCAL = new String[] {
        Events._ID,       // 0 Instances.EVENT_ID
        Events.TITLE,       // 1
        Events.DTSTART,               // 2
        Events.EVENT_TIMEZONE,        // 3
        Events.ALL_DAY,         // 4
        Events.RRULE,			//5
        Events.LAST_DATE,	//6
        Events.DURATION,	//7
        Events.DTEND,		// 8
        Events.DESCRIPTION,	//9
        Events.EVENT_LOCATION,	//10
        "latitude",	//11
        "longitude",	//12
        "sticker_type", //13
        Events._SYNC_ID, //14
        Events.STATUS, //15
        Events.ORIGINAL_ID, //16
        Events.ORIGINAL_SYNC_ID, //17
        Events.ORIGINAL_INSTANCE_TIME, //18
        Events.ORIGINAL_ALL_DAY, //19
        Events.SELF_ATTENDEE_STATUS, //20
        Events.SYNC_DATA5, //21
        "setLunar", //22
    };

	public static final String[] CON_CALENDAR_PROJECTION_LOCAL = new String[] {
		Events.CUSTOM_APP_PACKAGE, //0
		Events.TITLE,       // 1,
		Events.DTSTART,               // 2,
		Events.EVENT_TIMEZONE,        // 3,
		Events.ALL_DAY,         // 4,
		Events.RRULE,			//5,
		Events.LAST_DATE,	//6,
		Events.DURATION,	//7,
		Events.DTEND,		// 8,
		Events.DESCRIPTION,	//9,
		Events.EVENT_LOCATION,	//10,
		"latitude",	//11,
		"longitude",	//12,
		"sticker_type", //13,
		Events._SYNC_ID, //14,
		Events.STATUS, //15,
		Events._ID, //16,
		Events.ORIGINAL_SYNC_ID, //17,
		Events.ORIGINAL_INSTANCE_TIME, //18,
		Events.ORIGINAL_ALL_DAY, //19,
		Events.SELF_ATTENDEE_STATUS, //20,
		Events.SYNC_DATA5, //21,
		"setLunar", //22,
	};

	/**
	 * 14 columns: 0 to 8 match the other projections' positions, then STATUS and the ORIGINAL_*
	 * fields fill 9 to 13. Its partner ORI_CALENDAR_FOR_P_PROJECTION has only 10 columns, with
	 * CUSTOM_APP_PACKAGE at 0 and _ID at 9, so the _ID and package placement is the reverse of the
	 * non-P pair.
	 */
	public static final String[] CON_CALENDAR_FOR_P_PROJECTION = new String[] {
		Events._ID,       // 0 Instances.EVENT_ID
		Events.TITLE,       // 1
		Events.DTSTART,               // 2
		Events.EVENT_TIMEZONE,        // 3
		Events.ALL_DAY,         // 4
		Events.RRULE, //5
		Events.LAST_DATE, //6
		Events.DURATION, //7
		Events.DTEND,		// 8
		Events.STATUS, //9
		Events.ORIGINAL_ID, //10
		Events.ORIGINAL_SYNC_ID, //11
		Events.ORIGINAL_INSTANCE_TIME, //12
		Events.ORIGINAL_ALL_DAY, //13
	};

	public static final String[] ORI_CALENDAR_FOR_P_PROJECTION = new String[] {
		Events.CUSTOM_APP_PACKAGE,       // 0 Events.CUSTOM_APP_PACKAGE
		Events.TITLE,       // 1
		Events.DTSTART,               // 2
		Events.EVENT_TIMEZONE,        // 3
		Events.ALL_DAY,         // 4
		Events.RRULE, //5
		Events.LAST_DATE, //6
		Events.DURATION, //7
		Events.DTEND,		// 8
		Events._ID //9
	};

	 /**
	  * 42 task columns, indexes 0 to 41, written as plain strings rather than framework constants;
	  * the trailing comments are the cursor positions that readers rely on.
	  */
	 public static final String[] TASK_PROJECTION = new String[] {
         "_id",                //0
         "syncServerId",         //1
         "displayName",         //2
         "_sync_dirty",         //3
         "clientId",          //4
         "sourceid",     //5
         "bodyType",     //6
         "body_size",     //7
         "body_truncated",     //8
         "due_date",     //9
         "utc_due_date",     //10
         "importance",  //11
         "date_completed", //12
         "complete"  , //13
         "recurrence_type",  //14
         "recurrence_start",     //15
         "recurrence_until",     //16
         "recurrence_occurrences" ,       //17
         "recurrence_interval",      //18
         "recurrence_day_of_month",      //19
         "recurrence_day_of_week",       //20
         "recurrence_week_of_month", //21
         "recurrence_month_of_year", //22
         "recurrence_regenerate", //23
         "recurrence_dead_occur" ,           //24
         "sensitivity",       //25
         "start_date",           //26
         "utc_start_date",       //27
         "parentId" ,       //28
         "subject",        //29
         "body",               //30
         "category1",       //31
         "category2",       //32
         "category3",       //33
         "mailboxKey",      //34
         "accountKey" ,      //35
         "accountName",      //36
         "groupId" ,      //37
         "previousId" ,      //38
         "syncTime" ,      //39
         "deleted",       //40
         "task_order",   //41
     };

}
