/*
 * Deletes raw contacts that have display_name_source 0 and no display name and whose account_name
 * matches a prefix chosen by the running user. User 0 targets the knox prefix, any other user the
 * personal prefix.
 */
package com.samsung.knox.rcp.components.contacts.syncer;

import android.app.IntentService;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.knox.rcp.components.contacts.syncer.util.DataSyncConstants;
import com.samsung.knox.rcp.components.util.Log;

public class CleanUpService extends IntentService {
	String TAG = "CleanUpService";
	private final String ACCOUNT_NAME_STR = "vnd.sec.contact.phone_personal";
	private final String ACCOUNT_NAME_KNOX_STR = "vnd.sec.contact.phone_knox";
	private int mUserId = 0;
	private String accountName = "";

	public CleanUpService() {
		super("CleanUpService");
		Log.d(TAG, " RemoteShortcutService  constructor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, " CleanUpService onHandleIntent(): " + intent + " in User " + UserHandle.myUserId());
		Log.d(TAG, " column names display_name and display_name_source");
		mUserId = UserHandle.myUserId();
		if (mUserId == 0) {
			// Trailing '%' turns the LIKE below into a prefix match; for user 10 the pattern is
			// "vnd.sec.contact.phone_personal%".
			accountName = ACCOUNT_NAME_KNOX_STR + "%";
		} else {
			accountName = ACCOUNT_NAME_STR + "%";
		}
		Log.d(TAG, "Account Name : " + accountName);
		String CONTACT_CLEAN_UP = "display_name_source = ? AND display_name IS NULL AND account_name LIKE ?";
		try {
			// Failures are only printed; the count of deleted rows is logged on success and
			// nothing is retried.
			int deletes = getApplicationContext().getContentResolver().delete(DataSyncConstants.CON_RAW_CONTACTS_URI,
					CONTACT_CLEAN_UP, new String[]{"0", accountName});
			Log.d(TAG, " No of deletes" + deletes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
