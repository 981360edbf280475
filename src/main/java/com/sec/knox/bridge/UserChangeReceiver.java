/*
 * Keeps the PersonaShortcutReceiver component switched on only while the owner user has personas.
 * A managed-profile-added broadcast enables it, and a container-removal-started broadcast disables
 * it once the persona count reaches zero. checkAndEnableDisableReceiver reconciles the component
 * against the current count when it is called directly. getPersonasCount returns -1 when the count
 * is unknown, and each path treats that value differently.
 */
package com.sec.knox.bridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class UserChangeReceiver extends BroadcastReceiver {
    /**
     * Shared instance handed out by getInstance; it is created eagerly, so the null check there
     * only matters if this field is cleared.
     */
    private static UserChangeReceiver mUserChangeReceiver = new UserChangeReceiver();
    /**
     * Action constant matched against incoming broadcasts in onReceive.
     */
    final String ACTION_REMOVAL_STARTED = "com.sec.knox.container.action.containerremovalstarted";
    final String TAG = "UserChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the owner user's process acts; broadcasts delivered to other users are ignored.
        if (intent == null || UserHandle.myUserId() != UserHandle.USER_OWNER) {
            return;
        }
        Log.d(TAG, "onReceive " + intent.getAction());
        // The constant's endsWith test accepts the received action when it equals the constant or
        // is a trailing part of it.
        if ("android.intent.action.MANAGED_PROFILE_ADDED".endsWith(intent.getAction())) {
            enableReceiver(context);
        } else if (ACTION_REMOVAL_STARTED.endsWith(intent.getAction())) {
            int numPersonas = getPersonasCount(context);
            // A count of -1 means the persona list could not be read, so the receiver is left
            // alone rather than disabled.
            if (numPersonas != -1 && numPersonas == 0) {
                // number of personas is 0, hence disabling receiver
                disableReceiver(context);
            }
        }
    }

    private int getPersonasCount(Context context) {
        Log.d(TAG, "getPersonasCount");
        // When the "persona" service is unavailable, result stays null and the method returns -1.
        PersonaManager pm = (PersonaManager) context.getSystemService("persona");
        List<PersonaInfo> result = null;
        if (pm != null) {
            Log.d(TAG, "get personas count");
            result = pm.getPersonasForUser(UserHandle.USER_OWNER);
        }

        return (result == null) ? -1 : result.size();
    }

    private void disableReceiver(Context context) {
        Log.d(TAG, "disableReceiver");
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(),
                PersonaShortcutReceiver.class.getName());
        int state = pm.getComponentEnabledSetting(componentName);
        Log.d(TAG, "disableRevceiver state " + state);
        // Both an explicit ENABLED state and the DEFAULT state are switched to DISABLED;
        // DONT_KILL_APP keeps the app process running through the change.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d(TAG, "disabled receiver");
        }
    }

    private void enableReceiver(Context context) {
        Log.d(TAG, "enableReceiver");
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(),
                PersonaShortcutReceiver.class.getName());
        int state = pm.getComponentEnabledSetting(componentName);
        Log.d(TAG, "enableReceiver state " + state);
        // Only an explicit DISABLED state is flipped; a component still in its DEFAULT state is
        // left as is.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d(TAG, "enabled receiver");
        }
    }

    public void checkAndEnableDisableReceiver(Context context) {
        Log.d(TAG, "checkAndEnableReceiver");
        int personaCount = getPersonasCount(context);
        // For example, a count of 2 enables the receiver, while 0 or -1 both take the else branch
        // and disable it.
        if (personaCount != -1 && personaCount > 0) {
            Log.d(TAG, personaCount + " number of personas present, registering receiver ");
            enableReceiver(context);
        } else {
            Log.d(TAG, personaCount + " number of personas present, registering receiver ");
            disableReceiver(context);
        }
    }

    /**
     * Returns the shared instance, creating a new one only if the static field is null.
     */
    public static UserChangeReceiver getInstance() {
        if (mUserChangeReceiver == null) {
            mUserChangeReceiver = new UserChangeReceiver();
        }

        return mUserChangeReceiver;
    }
}
