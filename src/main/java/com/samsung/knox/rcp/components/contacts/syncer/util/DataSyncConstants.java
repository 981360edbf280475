/*
 * Holds shared static state and query constants for syncing contacts, call logs and calendar data.
 * It has mutable run-state flags, a preferences file name, content URIs, and column projections
 * for raw contacts, data rows, groups and call log rows. The flags are non-final statics with no
 * synchronization here, so classes in this package can read and reset them directly.
 */
package com.samsung.knox.rcp.components.contacts.syncer.util;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

public class DataSyncConstants {
	/**
	 * Package-private and non-final, so only code in this same package can change these flags;
	 * each starts false on every process start.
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

	static boolean isRunningServiceCheckFlag = false;
	static boolean isServiceActive = false;
	
	
	/**
	 * Protected and not final, so this name can be reassigned by subclasses or by code in the same
	 * package.
	 */
	protected static String PREF_NAME = "DB_BRIDGE_INIT_SYNC";

	// uris
	public static Uri CON_RAW_CONTACTS_URI = RawContacts.CONTENT_URI;
	public static Uri CON_DATA_URI = Data.CONTENT_URI;
	public static Uri CON_GROUP_URI = Groups.CONTENT_URI;
	/**
	 * These two URIs are parsed from fixed strings, unlike the three above, which come from the
	 * ContactsContract constants.
	 */
	public static Uri CON_LOGS_URI = Uri.parse("content://sec_container_1.logs/historys");
	public static Uri CON_ACCOUNTS_URI = Uri.parse("content://com.android.contacts/settings");



	// Calllogs
	public static final String[] ORI_CALLLOG_PROJECTION = new String[] {
			"_id", "number", "date",
			"duration", "type", "new",
			"name", "numbertype",
			"numberlabel",
			"countryiso", "geocoded_location",
			"lookup_uri", "matched_number",
			"normalized_number", "photo_id",
			"formatted_number", "frequent",
			"e164_number", "cnap_name","cdnip_number","country_code","cityid","fname","lname", "bname","contactid"};



	// Contacts


	// source tables fields
	public static final String[] CON_RAWCONTACTS_PROJECTION = new String[] {
		RawContacts.SYNC3, RawContacts.SYNC4,
		RawContacts.SYNC2, RawContacts._ID,
		RawContacts.DISPLAY_NAME_PRIMARY };
	public static final String[] ORI_RAWCONTACTS_PROJECTION = new String[] {
		RawContacts.VERSION, RawContacts._ID,
		RawContacts.STARRED, RawContacts.DISPLAY_NAME_PRIMARY,
		RawContacts.DISPLAY_NAME_SOURCE };

	/**
	 * All fifteen generic DATA columns are fetched because their meaning depends on MIMETYPE, so
	 * one projection covers every kind of data row.
	 */
	public static final String[] ORI_DATA_PROJECTION = new String[] {
		Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA1, Data.DATA2, Data.DATA3,
		Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8,
		Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
		Data.DATA14, Data.DATA15, Data.RAW_CONTACT_ID, Data.IS_SUPER_PRIMARY,
		Data._ID, Data.DATA_VERSION };

	public static final String[] ORI_GROUPS_PROJECTION = new String[] {
		ContactsContract.Groups._ID, ContactsContract.Groups.VERSION,
		ContactsContract.Groups.TITLE, ContactsContract.Groups.FAVORITES,
		ContactsContract.Groups.SYSTEM_ID,
		ContactsContract.Groups.AUTO_ADD };

	/**
	 * Literal column names are used here, not Groups constants; the "_id" entry matches the key
	 * column used in the other projections.
	 */
	public static final String[] CON_GROUPS_PROJECTION = new String[] {
		"sync2", "sync3", "_id" };
}
