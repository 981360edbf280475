/*
 * When running as user 0 and a container-removal-started broadcast carries a container id, asks
 * RCPRemoteShortcutProvider to remove all shortcuts for that user, using the same extras as
 * CommonReceiver.startRCPShortcutService.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

public class PersonaRemovalReceiver extends BroadcastReceiver {

	private String TAG = "PersonaRemovalReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, " PersonaRemovalReceiver onReceive()  action = " + intent.getAction());

		if (UserHandle.myUserId() == 0
				&& "com.sec.knox.container.action.containerremovalstarted".equals(intent.getAction())) {
			// A missing id defaults to -1, the value skipped below; getExtra returns an Object,
			// hence the Integer cast.
			int userID = (Integer) intent.getExtra("com.sec.knox.container.category.observer.containerid", -1);
			Log.d(TAG, "user getting removed " + userID);
			if (userID != -1) {
				Log.d(TAG, "starting RCP shortut service");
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

	}

}
