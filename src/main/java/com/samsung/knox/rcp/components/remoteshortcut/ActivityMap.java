/*
 * Keeps a persistent map from a fixed pool of alias names ("Activity1" to "Activity50") to real
 * activities. Each entry is stored as a JSON string in the "ShortcutMap" preferences file, and the
 * free names are kept as a semicolon-joined list in "ActivityPool". setRealActivityName takes a
 * name from the front of the pool and writes the mapping. Both releaseVirtualActivity methods only
 * mark entries "YES"; clearPrefsForRemovedShortcuts later deletes the marked entries and returns
 * "Activity" names to the pool. Most lookups scan every ShortcutMap entry and decode it through
 * getVirtualActivityInfoFromString, which skips the plain "YES" migration flag stored in the same
 * file.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMap {
	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static ActivityMap mActivityMap;
	/**
	 * Static and overwritten on every getInstance call, so getPreference always uses the most
	 * recently passed context.
	 */
	private static Context mContext;
	private final String TAG = "RCPComponenets_ActivityMap";
	/**
	 * In-memory copy of the free alias names. Names are taken from index 0, and every change is
	 * written back through saveAvailableActivitys.
	 */
	private ArrayList<String> mAvailList;
	private static List<String> LIVE_ICON_PACKAGES = Arrays
			.asList(new String[] { "com.samsung.android.calendar",
					"com.android.calendar", "com.samsung.android.game.gamehome", "com.sec.android.app.clockpackage" });

	private ActivityMap() {
		loadInitPool();
	}

	/**
	 * The context is stored before construction because the constructor's loadInitPool already
	 * reads preferences through mContext.
	 */
	public static ActivityMap getInstance(Context context) {
		mContext = context;
		if (mActivityMap == null) {
			mActivityMap = new ActivityMap();
		}
		return mActivityMap;
	}

	/**
	 * Returns null for an unknown alias, because getString yields null and the decoder returns
	 * null for null.
	 */
	public ActivityMapInfo getRealActivity(String virtualActivityName) {
		SharedPreferences pref = getPreference("ShortcutMap");
		String activityMapName = pref.getString(virtualActivityName, null);
		return (getVirtualActivityInfoFromString(activityMapName));
	}

	/**
	 * Returns the first key in getAll iteration order whose persona, package and class match.
	 * Label and release mark are not compared, so an entry already marked "YES" can still be
	 * returned; null means no match.
	 */
	public String getVirtualActivityName(int personaId, String packageName,
			String realActivityName) {
		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		String activityMapName = null;
		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();
			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());
				if (v == null)
					continue;
				if (v.getClassName().equals(realActivityName)
						&& v.getPersonaId() == personaId
						&& v.getPackageName().equals(packageName)) {
					activityMapName = entry.getKey();
					break;
				}
			}
		}
		return activityMapName;
	}

	/**
	 * Returns the existing alias name when persona, package, class and label all match; otherwise takes
	 * a new name from the pool, or returns null if the pool is empty.
	 */
	public String setRealActivityName(int personaId, String packageName,
			String realActivityName, String lable) {

		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		String activityMapName = null;

		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();

			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());

				if (v == null)
					continue;

				// Reuse also requires the key to start with "Activity", so a matching entry stored
				// under any other key never blocks taking a new name.
				if (v.getClassName().equals(realActivityName)
						&& v.getPersonaId() == personaId
						&& v.getLable().equals(lable)
						&& v.getPackageName().equals(packageName)
						&& entry.getKey().startsWith("Activity")) {
					activityMapName = entry.getKey();
					return activityMapName;
				}
			}
		}

		// Example: with the pool ["Activity3", "Activity7"], "Activity3" is returned and stored
		// with mark "NO", leaving ["Activity7"]. The pool change is committed before the mapping
		// is written.
		activityMapName = takeAvailableVirtualActivity();

		if (activityMapName != null) {
			ActivityMapInfo v = new ActivityMapInfo(personaId, packageName,
					realActivityName, lable, "NO");
			pref.edit()
					.putString(activityMapName,
							getStringFromVirtualActivityInfo(v)).commit();
		}
		return activityMapName;

	}

	// we mark all the virtual activities of a specific profile for release
	public HashMap<String, ActivityMapInfo> releaseVirtualActivity(int personaId) {
		String activityMapName = null;
		HashMap<String, ActivityMapInfo> mReleasedActivityMap = new HashMap<String, ActivityMapInfo>();
		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();

			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());
				if (v != null && v.getPersonaId() == personaId) {
					activityMapName = entry.getKey();
					v.setMarkedForRelease("YES");
					pref.edit()
							.putString(activityMapName,
									getStringFromVirtualActivityInfo(v))
							.commit();
					mReleasedActivityMap.put(activityMapName, v); // returning
																	// the
																	// released
																	// virtual
																	// acts
				}
			}
		}
		return mReleasedActivityMap;
	}

	public void clearPrefsForRemovedShortcuts() {
		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();

			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());
				if (v != null) {
					Log.d(TAG," isMarkedForRelease "+v.getMarkedForRelease());
					// Only the exact, case-sensitive "YES" triggers removal; entries with "NO" or
					// "FIELD_NOT_ADDED" are kept.
					if (v.getMarkedForRelease().equals("YES")) {
						String activityMapName = entry.getKey();
						pref.edit().remove(activityMapName).commit();
						// Only names with the pool prefix go back to the free list; other keys are
						// simply deleted.
						if (activityMapName.startsWith("Activity")) {
							mAvailList.add(activityMapName);
						}
					}
				}
			}
			// The pool is saved once after the loop, even if nothing was removed.
			saveAvailableActivitys();
		}
	}

	// marks the virtual activities of a package (optionally a single class)
	// for release; the entries are removed later in clearPrefsForRemovedShortcuts
	public HashMap<String, ActivityMapInfo> releaseVirtualActivity(
			int personaId, String packageName, String mClassName) {
		String activityMapName = null;
		HashMap<String, ActivityMapInfo> mReleasedActivityMap = new HashMap<String, ActivityMapInfo>();
		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();

			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());
				if (v != null && v.getPackageName().equals(packageName)
						&& v.getPersonaId() == personaId) {
					activityMapName = entry.getKey();
					if (mClassName != null
							&& !mClassName.equals(v.getClassName())) {
						continue;
					}
					v.setMarkedForRelease("YES");
					pref.edit()
							.putString(activityMapName,
									getStringFromVirtualActivityInfo(v))
							.commit();
					mReleasedActivityMap.put(activityMapName, v); // returning
																	// the
																	// released
																	// virtual
																	// acts
				}
			}
		}
		return mReleasedActivityMap;
	}

	/**
	 * Names are joined with ";", so a name containing ';' would split into two names on the next
	 * load.
	 */
	private void saveAvailableActivitys() {
		getPreference("ActivityPool").edit()
				.putString("ActivityList", TextUtils.join(";", mAvailList))
				.commit();
	}

	/**
	 * On first run the pool is seeded with Activity1..Activity50 and persisted. Later runs restore
	 * the saved list, and a saved empty string gives an empty pool.
	 */
	private void loadInitPool() {
		SharedPreferences pref = getPreference("ActivityPool");
		final String savedPool = pref.getString("ActivityList", null);
		if (savedPool == null) {
			mAvailList = new ArrayList<String>();

			for (int cnt = 1; cnt <= 50; cnt++) {

				mAvailList.add("Activity" + cnt);
			}
			saveAvailableActivitys();
		} else {
			mAvailList = new ArrayList<String>(Arrays.asList(TextUtils.split(
					savedPool, ";")));
		}

	}

	/**
	 * Takes from the front and persists right away; returns null once all names are in use.
	 */
	private String takeAvailableVirtualActivity() {
		String virtualActivityName = null;
		if (!mAvailList.isEmpty()) {
			virtualActivityName = mAvailList.get(0);
			mAvailList.remove(0);
			saveAvailableActivitys();
		}
		return virtualActivityName;
	}

	private SharedPreferences getPreference(String preferenceType) {
		return mContext.getSharedPreferences(preferenceType,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns null for null, for the "YES" flag value, and for invalid JSON or missing required
	 * keys, where the stack trace is printed. A missing markedForRelease becomes
	 * "FIELD_NOT_ADDED", which lets add_MarkForReleaseField_IfNotAdded find older entries.
	 */
	public ActivityMapInfo getVirtualActivityInfoFromString(String info) {
		ActivityMapInfo activityMapInfo = null;

		if (info == null || info.equals("YES")) {
			return null;
		} else
			try {
				JSONObject jo;
				jo = new JSONObject(info);
				activityMapInfo = new ActivityMapInfo(jo.getInt("personaId"),
						jo.getString("packageName"), jo.getString("className"),
						jo.getString("label"), jo.optString("markedForRelease",
								"FIELD_NOT_ADDED"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		return activityMapInfo;
	}

	/**
	 * Writes all five fields as one JSON object; the result is null for null input or if a put
	 * fails.
	 */
	public String getStringFromVirtualActivityInfo(ActivityMapInfo info) {
		String infoString = null;
		if (info == null)
			return null;
		else {
			try {
				JSONObject jo = null;
				jo = new JSONObject();
				jo.put("personaId", info.getPersonaId());
				jo.put("packageName", info.getPackageName());
				jo.put("className", info.getClassName());
				jo.put("label", info.getLable());
				jo.put("markedForRelease", info.getMarkedForRelease());
				infoString = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoString;
	}

	/**
	 * True when any decoded entry has the same class name and persona id, including entries
	 * already marked for release.
	 */
	public boolean checkIfShortcutIsMade(int personaId, String packageName,
			String realActivityName, String lable) {
		SharedPreferences pref = getPreference("ShortcutMap");
		Map<String, ?> activityMaps = pref.getAll();
		if (activityMaps != null) {
			Set<?> set = activityMaps.entrySet();
			Iterator<?> i = set.iterator();

			while (i.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
						.next();
				ActivityMapInfo v = getVirtualActivityInfoFromString(entry
						.getValue().toString());
				if (v == null)
					continue;

				if (v.getClassName().equals(realActivityName)
						&& v.getPersonaId() == personaId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs once: the "Mark_For_Release_Field_Added" key in the same preferences file guards it.
	 * Entries decoded with "FIELD_NOT_ADDED" are rewritten with "NO".
	 */
	public void add_MarkForReleaseField_IfNotAdded() {

		SharedPreferences pref = getPreference("ShortcutMap");

		// if this field is there, it means we have executed the code
		if (pref.getString("Mark_For_Release_Field_Added", "NO").equals("NO")) {
			Log.d(TAG, "Mark_For_Release_Field not present");
			Map<String, ?> activityMaps = pref.getAll();
			if (activityMaps != null) {
				Set<?> set = activityMaps.entrySet();
				Iterator<?> i = set.iterator();
				while (i.hasNext()) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i
							.next();
					ActivityMapInfo v = getVirtualActivityInfoFromString(entry
							.getValue().toString());
					if (v == null)
						continue;
					else if (v.getMarkedForRelease().equals("FIELD_NOT_ADDED")) {
						Log.d(TAG, " field not added for " + v.getClassName()
								+ " for user " + v.getPersonaId());

						String activityMapName = entry.getKey();
						v.setMarkedForRelease("NO");
						pref.edit()
								.putString(activityMapName,
										getStringFromVirtualActivityInfo(v))
								.commit();

					}
				}
			}
			// The flag is set after the loop even when there were no entries, so later calls skip
			// the scan.
			pref.edit().putString("Mark_For_Release_Field_Added", "YES")
					.commit();
		} else
			Log.d(TAG, "Mark_For_Release_Field added already");

	}
	
	/**
	 * Skips entries marked "YES" ignoring case; entries marked "NO" or "FIELD_NOT_ADDED" are
	 * included.
	 */
	public HashMap<String, ActivityMapInfo> getAllShortCutsActivityMap() {
		HashMap<String, ActivityMapInfo> shortcuts = new HashMap<String, ActivityMapInfo>();
		SharedPreferences mSharedPrefs = getPreference("ShortcutMap");
		Map<String, ?> mSharedPrefMap = mSharedPrefs.getAll();
		if (mSharedPrefMap != null) {
			for (Entry<String, ?> mEntry : mSharedPrefMap.entrySet()) {
				String mActivityKey = mEntry.getKey().toString();
				Log.d(TAG, "mActivityKey :" + mActivityKey);
				Log.d(TAG, "value :" + mEntry.getValue().toString());
				ActivityMapInfo mActivityMapInfo = getVirtualActivityInfoFromString(mEntry
						.getValue().toString());
				if (mActivityMapInfo != null) {
					if(!"YES".equalsIgnoreCase(mActivityMapInfo.getMarkedForRelease())){
					shortcuts.put(mActivityKey, mActivityMapInfo);
					}
				}
			}
		}
		return shortcuts;
	}

	/**
	 * Rewrites only package and class for the exact key, keeping persona, label and mark. Returns
	 * the updated info, or null if the key is absent or its value does not decode.
	 */
	public ActivityMapInfo updateActivityInfo(String mUpdatedPackageName,
			String mUpdatedClassName, String mKey) {
		
		SharedPreferences mSharedPrefs = getPreference("ShortcutMap");
		Map<String, ?> mSharedPrefMap = mSharedPrefs.getAll();
		if (mSharedPrefMap != null) {
			for (Entry<String, ?> mEntry : mSharedPrefMap.entrySet()) {
				String mActivityKey = mEntry.getKey().toString();
				if (mActivityKey.equals(mKey)) {
					ActivityMapInfo mActivityMapInfo = getVirtualActivityInfoFromString(mEntry
							.getValue().toString());
					if (mActivityMapInfo != null) {
						mActivityMapInfo.setPackageName(mUpdatedPackageName);
						mActivityMapInfo.setClassName(mUpdatedClassName);
						mSharedPrefs
								.edit()
								.putString(mActivityKey,
										getStringFromVirtualActivityInfo(mActivityMapInfo))
								.commit();
						return mActivityMapInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Backed by Arrays.asList, so the list is fixed-size and add or remove calls throw.
	 */
	public static List<String> getLIVE_ICON_PACKAGES() {
		return LIVE_ICON_PACKAGES;
	}

}
