/*
 * When a package is replaced and the receiver runs as user 0, it finds the package's current
 * launcher activity and rewrites stored shortcut entries in the "ShortcutMap" preferences whose
 * real class no longer matches. Each stored value is parsed into ActivityMapInfo by ActivityMap,
 * updated, and serialized back under the same key. Only entries of the replaced package with
 * markedForRelease "NO" are changed.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageUpdateReceiver extends BroadcastReceiver {

	private String TAG = "RCP_PackageUpdateReceiver";
	private PackageManager mPackageManager = null;
  
	@Override
	public void onReceive(Context mContext, Intent mIntent) {
      
		if(mIntent.getDataString()!=null){
			// A data string such as "package:com.example.app" becomes "com.example.app".
			String mUpdatePkgName = mIntent.getDataString().replaceFirst("package:", "");
            Log.d(TAG,"Update Package Name :"+ mUpdatePkgName);
            // The package name is logged first; other users and other actions return here.
            if (UserHandle.myUserId() != 0
            		|| !mIntent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))
                return;
            mPackageManager = mContext.getPackageManager();
            SharedPreferences mPrefs = mContext.getSharedPreferences("ShortcutMap", Context.MODE_PRIVATE);
            Map<String, ?> mMap = mPrefs.getAll();
            ActivityMap mActivityMap = ActivityMap.getInstance(mContext);
            if(mMap != null) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(mainIntent, 0);
				Iterator<ResolveInfo> pkgAppIterator = pkgAppsList.iterator();

				String mUpdatedClassName = null;
				// The first launcher activity of the package is taken; if it has none,
				// mUpdatedClassName stays null and no entry is rewritten.
				while (pkgAppIterator.hasNext()) {
					ResolveInfo resolveInfo = pkgAppIterator.next();
					if (mUpdatePkgName.equals(resolveInfo.activityInfo.packageName)) {
						mUpdatedClassName = resolveInfo.activityInfo.name;
						break;
					}
				}
				Log.d(TAG, "Update Class Name :" + mUpdatedClassName);
				for (Iterator<? extends Map.Entry<String, ?>> iterator = mMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, ?> entry = iterator.next();
					ActivityMapInfo mActivityMapInfo = mActivityMap
							.getVirtualActivityInfoFromString(entry.getValue().toString());
					// Values that ActivityMap cannot parse give null and are skipped.
					if (mActivityMapInfo != null) {
						String mKey_Value = entry.getKey();
						String mPackageName = mActivityMapInfo.getPackageName();
						String markedForRelease = mActivityMapInfo.getMarkedForRelease();
						String className = mActivityMapInfo.getClassName();

						Log.d(TAG, "key               :" + mKey_Value);
						Log.d(TAG, "package Nam       : " + mPackageName);
						Log.d(TAG, "markedForRelease  : " + markedForRelease);
						Log.d(TAG, "Class Name        : " + className);
						if (mPackageName.equals(mUpdatePkgName)) {
							if (markedForRelease.equals("NO")) {
								if (mUpdatedClassName != null && !mUpdatedClassName.equals(className)) {

									// The old key is removed, then the updated info is stored
									// again under the same key, each edit committed on its own.
									mActivityMapInfo.setClassName(mUpdatedClassName);
									mPrefs.edit().remove(mKey_Value).commit();
									mPrefs.edit()
											.putString(mKey_Value,
													mActivityMap.getStringFromVirtualActivityInfo(mActivityMapInfo))
											.commit();
								} else {
									Log.d(TAG, "mUpdatedClassName :" + mUpdatedClassName + " == className : "
											+ className);
									// An entry whose class already matches is left as it is;
									// later entries of the package are still checked.
									continue;
								}
							}
						}
					}

			     }
            }
		}
	}
}
