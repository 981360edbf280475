/*
 * Keeps a persistent table from numeric shortcut ids to activity descriptions in the private
 * "ShortcutMap" preferences file. Each id is stored as a string key, and each description is
 * encoded and decoded by ActivityMap. getInstance must run before any other method, because it
 * sets the static context and ActivityMap that every lookup and write uses.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SpecialActivityMap{

	private static Context mContext = null;
	private static SpecialActivityMap sInstance = null;
	private static ActivityMap mActivityMap = null;

	public static SpecialActivityMap getInstance(Context context)
	{
		// Every call replaces the stored context, so later preference reads go through the most
		// recent caller's context.
		mContext = context;
		if(sInstance == null)
		{
			sInstance = new SpecialActivityMap();
		}		
		mActivityMap = ActivityMap.getInstance(context);
		return sInstance;
	}
	
	// Returns the id of a stored entry matching all fields, or stores a new entry keyed by the current time.
	public long setRealActivityName(int personaId, String packageName, String realClassName, String lable) {
		SharedPreferences mPref = getPreference("ShortcutMap");
		Map<String, ?> allEntries = mPref.getAll();
		long id_timestamp;
		
		if (allEntries != null) {
			for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
				ActivityMapInfo activityMapInfo = mActivityMap.getVirtualActivityInfoFromString(entry.getValue().toString());
				// Values that ActivityMap cannot turn into an entry (a null result) are skipped
				// rather than compared.
				if (activityMapInfo != null) {
					if (activityMapInfo.getClassName().equals(realClassName) && activityMapInfo.getPersonaId() == personaId && activityMapInfo.getLable().equals(lable) && activityMapInfo.getPackageName().equals(packageName)){
						// Keys are the millisecond timestamps written below; a key that is not a
						// decimal number would make Long.valueOf throw.
						id_timestamp = Long.valueOf(entry.getKey());
						return id_timestamp;
					}
				}
			}
		}

		ActivityMapInfo virtualActivityInfo = new ActivityMapInfo(personaId,packageName,realClassName,lable,"NO");
		id_timestamp = System.currentTimeMillis();
		String timestamp = String.valueOf(id_timestamp);

		SharedPreferences mPref2 = getPreference("ShortcutMap");
		SharedPreferences.Editor editor = mPref2.edit();
		String mappingString = mActivityMap.getStringFromVirtualActivityInfo(virtualActivityInfo);
		// commit() writes synchronously, so getRealActivity can read the new id as soon as this
		// returns.
		editor.putString(timestamp, mappingString).commit();
		
		return id_timestamp;
	}

	private SharedPreferences getPreference(String preferenceType) {
		return mContext.getSharedPreferences(
				preferenceType, Context.MODE_PRIVATE);
	}

	public ActivityMapInfo getRealActivity(long id) {
		SharedPreferences pref = getPreference("ShortcutMap");
		// An unknown id yields a null string, which is passed to ActivityMap unchanged.
		String mappingString = pref.getString(String.valueOf(id), null);
		return mActivityMap.getVirtualActivityInfoFromString(mappingString);
	}	
}
