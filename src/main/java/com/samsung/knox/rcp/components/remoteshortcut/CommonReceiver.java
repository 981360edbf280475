/*
 * Handles three broadcasts. On a badge update it maps each (user, package, class) entry to an
 * alias activity name through ActivityMap and rebroadcasts the count against this app's alias
 * component. On boot completed, user 0 asks the shortcut service to remove all shortcuts for each
 * persona flagged for removal; then, when isFOTAUpgrade reports true, the "firsttimepref" flags
 * are rebuilt from record counts in the contacts and calendar databases. On a layout change it
 * sends the same remove-all request for a lightweight container older than version 2.5.0;
 * startRCPShortcutService builds that request.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.knox.rcp.components.calendar.db.CalendarRCPDBInterface;
import com.samsung.knox.rcp.components.contacts.db.ContactsRCPDBInterface;
import com.sec.knox.bridge.UserChangeReceiver;

public class CommonReceiver extends BroadcastReceiver {

    private final String ACTION_KNOX_LAYOUT_CHANGED = "com.sec.knox.action.KNOX_LAYOUT_CHANGED";
    private final String ACTION_BADGE_COUNT_UPDATE = "com.sec.knox.action.badge_update";
    private final String bundleToFetch = "com.sec.knox.bridge.BadgeData";
    private String TAG = "RCP_CommonReceiver";
    /**
     * Parallel arrays from the last badge bundle, where index i of each describes one badge; they
     * are overwritten by every badge broadcast and used only when all three have the same length.
     */
    private String[] pkgname = null;
    private String[] clsName = null;
    private int badgeCount[] = null;
    /**
     * Persona whose shortcuts are badged, read from "UserId"; Bundle.getInt yields 0 when the key
     * is absent.
     */
    private int userId = 0;

    private String aliasPackageName = null;
    /**
     * Only alias names beginning with this prefix get a badge broadcast; the class sent is this
     * app's package name, a dot, then the alias name.
     */
    String aliasActivityPrefix = "Activity";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dispatch below is keyed on the action, so an intent without one has nothing to do.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (ACTION_BADGE_COUNT_UPDATE.equals(intent.getAction())) {

            Log.d(TAG, "onReceive");
            Bundle bundleBadgeCount = intent.getBundleExtra(bundleToFetch);
            if (bundleBadgeCount != null) {
                Log.d(TAG, "Bundle not null");
                pkgname = bundleBadgeCount.getStringArray("pkg_names");
                clsName = bundleBadgeCount.getStringArray("class_names");
                badgeCount = bundleBadgeCount.getIntArray("counts");
                userId = bundleBadgeCount.getInt("UserId");
                Log.d(TAG, "userID received " + userId);
                // Index i is read from all three arrays, so a length mismatch drops the whole
                // update; for example 3 packages with 2 counts returns before any broadcast.
                if (pkgname == null || clsName == null || badgeCount == null
                        || clsName.length != pkgname.length || badgeCount.length != pkgname.length) {
                    Log.d(TAG, "Badge data incomplete");
                    return;
                }
                int count = pkgname.length;
                String dummyActivity = null;

                // If getInstance returns null, dummyActivity is never set and no badge is sent for
                // any entry.
                ActivityMap mActivityMap = ActivityMap.getInstance(context);
                Log.d(TAG, " count of shortcut badges" + count);
                aliasPackageName = context.getPackageName();
                // One Intent is reused for every badge; each putExtra replaces the previous
                // entry's value before the next sendBroadcast.
                Intent updateBadgeShortcutIntent = new Intent();

                for (int i = 0; i < count; i++) {

                if (mActivityMap!=null)
                {
                    Log.d(TAG, "Real class name " + clsName[i]);
                    // Lookup is keyed by the persona id plus the real package and class from the
                    // bundle.
                    dummyActivity = mActivityMap.getVirtualActivityName(userId, pkgname[i], clsName[i]);
                }
                if(dummyActivity!=null)
                {
                    Log.d(TAG, " Dummy activity retreived from map " + dummyActivity);
                    if (dummyActivity.startsWith(aliasActivityPrefix))
                    {
                    Log.d(TAG, "Badge count " +badgeCount[i]+ " its alias package "+aliasPackageName+ " its alias class " +aliasPackageName + "." + dummyActivity);
                    updateBadgeShortcutIntent.putExtra("badge_count", badgeCount[i]);
                    updateBadgeShortcutIntent.putExtra("badge_count_package_name", aliasPackageName);
                    // Example: with this app's package p and alias name Activity7, the class sent
                    // is p.Activity7.
                    updateBadgeShortcutIntent.putExtra("badge_count_class_name", aliasPackageName + "." + dummyActivity);
                    updateBadgeShortcutIntent.setAction("android.intent.action.BADGE_COUNT_UPDATE");
                    context.sendBroadcast(updateBadgeShortcutIntent);
                    }
    				}

                }

            }

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			Log.d(TAG, "ACTION_BOOT_COMPLETED");
			// Only user 0 scans personas; every other user goes straight to the upgrade check
			// below.
			if (UserHandle.myUserId() == 0) {
				/* enable or disable the user change receiver as needed */
				UserChangeReceiver.getInstance().checkAndEnableDisableReceiver(context);
				try {
					PersonaManager personaManager = (PersonaManager) context.getSystemService("persona");
					if (personaManager != null) {
						// Each persona id whose PersonaInfo has removePersona set gets a
						// remove-all request; the others are only logged.
						int[] ids = personaManager.getPersonaIds();
						if (ids != null) {
							for (int id : ids) {
								PersonaInfo pi = personaManager.getPersonaInfo(id);
								if (pi != null) {
									if (pi.removePersona) {
										Log.d(TAG, "" + id + " is in removing state");
										startRCPShortcutService(id, context);
									} else {
										Log.d(TAG, "" + id + " is not in removing state");
									}
								}
							}
						} else {
							Log.d(TAG, " ids null");
						}
					}
				} catch (Exception e) {
					// Any exception from the persona scan is logged and swallowed, so the upgrade
					// check still runs.
					Log.e(TAG, "Exception while startRCPShortcutService() " + e.getMessage());
				}
			}

            // Runs for every user, not only user 0.
            PersonaManager mPersonaManager = (PersonaManager) context.getSystemService("persona");
            Log.d(TAG, "mPersonaManager.isFOTAUpgrade() : " + mPersonaManager.isFOTAUpgrade());
            if (mPersonaManager.isFOTAUpgrade()) {
                ContactsRCPDBInterface contactsDb = new ContactsRCPDBInterface(context);

                if (contactsDb != null) {
                    contactsDb.open();
                }

                int count = 0;
                // Every key in "firsttimepref" is wiped and committed first; only the three flags
                // below are then written back.
                SharedPreferences prefs = context.getSharedPreferences("firsttimepref", Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();

                count = contactsDb.getTotalNoOfRecords("CONTACTS_GROUP_SYNC_TABLE");
                Log.d(TAG, "No of records in TABLE_GROUPS : " + count);
                // Flag is true when the group sync table has at least one row; zero rows gives
                // false.
                if(count > 0) {
                    editor.putBoolean("firstTime_Group", true);
                }
                else {
                    editor.putBoolean("firstTime_Group", false);
                }
                editor.commit();

                count = contactsDb.getTotalNoOfRecords("RAW_CONTACTS_SYNC_TABLE");
                Log.d(TAG, "No of records in TABLE_CONTACTS : " + count);
                if(count > 0) {
                    editor.putBoolean("firstTime_RawContact", true);
                }
                else {
                    editor.putBoolean("firstTime_RawContact", false);
                }
                editor.commit();
                // The contacts database is closed before the calendar database is opened.
                contactsDb.close();

                CalendarRCPDBInterface calendarDb = new CalendarRCPDBInterface(context);
                if (calendarDb != null) {
                    calendarDb.open();
                }

                Cursor mCursor = null;
                try {
                    // A null cursor or a cursor with zero rows sets the calendar flag to false.
                    mCursor = calendarDb.getAllEvents(null);
                    if (mCursor != null && mCursor.getCount() > 0) {
                        Log.d(TAG, "No of records in TABLE CONTACT  : " + count);
                        editor.putBoolean("firstTime_Calendar", true);
                    }
                    else {
                        editor.putBoolean("firstTime_Calendar", false);
                    }
                    editor.commit();
                }
                finally { 
                    // The finally block closes the cursor and the calendar database even if the
                    // query throws.
                    if (null != mCursor)
                       mCursor.close();
                    calendarDb.close();
                }
            }

        } else if (ACTION_KNOX_LAYOUT_CHANGED.equals(intent.getAction())) {
            Log.d(TAG, " ACTION_KNOX_LAYOUT_CHANGED");
            boolean isKnoxVersionUnderV2_5 = false;
            // A missing EXTRA_USER_HANDLE yields -1.
            int personaId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
            PersonaManager mPersonaManager = (PersonaManager) context.getSystemService("persona");
            PersonaInfo personaInfo = mPersonaManager.getPersonaInfo(personaId);
            PersonaManager.KnoxContainerVersion knoxVersion = PersonaManager.getKnoxContainerVersion();
            // A negative result means the running container version orders before 2.5.0.
            int result = knoxVersion.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0);
            if(result < 0)
                isKnoxVersionUnderV2_5 = true;
            // All three conditions must hold; any other persona is only logged.
            if (personaInfo != null && personaInfo.isLightWeightContainer && isKnoxVersionUnderV2_5) {
                Log.d(TAG, "calling deleteShortcutsOnKnoxLayoutChange for user " + personaId);
                startRCPShortcutService(personaId, context);
            } else {
                Log.d(TAG, " container is not LWC");
            }

        }
    }

    /**
     * Builds an explicit service intent for RCPRemoteShortcutProvider carrying "userId" and
     * createOrRemove "removeAllForUser"; PersonaRemovalReceiver sends the same request.
     */
    private void startRCPShortcutService(int userID, Context context) {

		Log.d(TAG, "starting Service");
		Intent i = new Intent();
		i.setComponent(new ComponentName("com.samsung.knox.rcp.components",
				"com.samsung.knox.rcp.components.remoteshortcut.RCPRemoteShortcutProvider"));
		Bundle bundle = new Bundle();
		bundle.putInt("userId", userID);
		bundle.putString("createOrRemove", "removeAllForUser");
		i.putExtras(bundle);
		context.startService(i);
	}
}
