/*
 * Broadcast receiver that handles shortcut commands and package lifecycle events for the user it
 * runs in. Shortcut intents carry extras that either become create or remove requests to the RCP
 * service's handleShortcut, or are wrapped in a Command and passed to executeCommandForPersona.
 * Package added, replaced, changed and removed broadcasts, and locale changes, are relayed as
 * com.sec.knox.action.* intents by SendBroadcastToOwner, and package removal or disabling also
 * removes that package's shortcuts. Shortcut intents built here carry the PERSONA_SHORTCUT action
 * with commandType launchActivity, a type onReceive hands to executeCommandForPersona. mPersona is
 * fetched in onReceive and must be set before SendBroadcastToOwner or enableDisableShortcutSMS
 * run.
 */
package com.sec.knox.bridge;

import android.app.Command;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.telephony.TelephonyManager;

import com.samsung.android.feature.FloatingFeature;
import com.sec.knox.bridge.util.Log;

import java.util.List;

public class PersonaShortcutReceiver extends BroadcastReceiver {

    public static String PERSONA_SHORTCUT = "android.intent.action.LAUNCH_PERSONA_SHORTCUT";
    public static String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    public static String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private PersonaManager mPersona = null;
    /**
     * A second action string that onReceive treats exactly like PERSONA_SHORTCUT.
     */
    private final String ADD_TO_PERSONAL = "com.samsung.intent.action.LAUNCH_PERSONA_SHORTCUT";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The user this process runs as; relayed broadcasts report it as currentUserId, and
        // shortcuts are created and removed for this user.
        int currentUserId = UserHandle.myUserId();

        if(intent != null && intent.getAction() != null) {

            if (mPersona == null) {
                // Cached on this receiver object and fetched before any branch, because the relay
                // and shortcut-SMS helpers call it without a null check.
                mPersona = (PersonaManager) context.getSystemService("persona");
            }

            Log.d("PersonaShortcutReceiver", " PersonaShortcutReceiver onReceive() intent: " + intent.getAction());
            if (PERSONA_SHORTCUT.equals(intent.getAction()) || ADD_TO_PERSONAL.equals(intent.getAction())) {
                Log.i("PersonaShortcutReceiver", " received " + intent.getAction());
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Command command = new Command();
                    // Bundle.getInt returns 0 when "personaId" is missing.
                    command.personaId = extras.getInt("personaId");
                    command.packageToLaunch = extras.getString("package");
                    command.intent = extras.getParcelable("intent");

                    command.contentIntent = extras.getParcelable("contentIntent");
                    command.type = extras.getString("commandType");
                    command.uri = extras.getString("uri");
                    ComponentName mComponentName = extras.getParcelable("component");
                    Log.i("PersonaShortcutReceiver", " PersonaShortcutReceiver notifId is: " +  extras.getInt("notifId"));

                    RCPManager mBridge = (RCPManager) context.getSystemService("rcp");
                    // createShortcut and deleteShortcut are handled locally. Any other
                    // commandType, including null and the launchActivity type written by the
                    // shortcut intents below, goes to the RCP service as a command.
                    if ("createShortcut".equals(command.type)) {
                        List<Bundle> sclist = extras.getParcelableArrayList("sclist");
                        // A non-empty "sclist" takes precedence, and the single-shortcut label and
                        // iconBitmap extras are then ignored.
                        if(sclist != null && sclist.size() > 0) {
                            addMultipleShortcut(context, sclist);
                        } else {
                            String label =  extras.getString("label");
                            Bitmap iconBitmap = extras.getParcelable("iconBitmap");
                            addShortcut(context, command.personaId, command.packageToLaunch, command.type, mComponentName, label, iconBitmap);
                        }
                    } else if("deleteShortcut".equals(command.type)) {
                        removeShortcut(context, command.personaId, command.packageToLaunch, command.type, mComponentName);
                    }else {

                        Log.e("PersonaShortcutReceiver", "onReceive() - calling into system bridge to switch user");
                        mBridge.executeCommandForPersona(command);
                    }
                } else {
                    Log.e("PersonaShortcutReceiver", "onReceive() - intent has no extras (personaid and package)");
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // Package broadcasts carry a package: URI whose scheme-specific part is the
                // package name.
                String pkgName = intent.getData().getSchemeSpecificPart();
                Log.i("PersonaShortcutReceiver", " package removed with intent.getData():"+intent.getData().getSchemeSpecificPart());

                // Shortcuts are removed only when the package's data was removed and no
                // replacement follows. For example, an update reports EXTRA_REPLACING true and
                // keeps its shortcuts.
                if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED,false) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Intent removedIntent = new Intent("com.sec.knox.action.PACKAGE_REMOVED");
                    SendBroadcastToOwner(context, removedIntent, pkgName, currentUserId);
                    // With no component, removeShortcut sends the RCP service a null uri for the
                    // whole package.
                    removeShortcut(context, UserHandle.myUserId(), intent.getData().getSchemeSpecificPart(), "deleteShortcut", null);
                } else {
                    Log.i("PersonaShortcutReceiver", " package update. So skip removeShortcut ");
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
                try {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    Log.d("PersonaShortcutReceiver", "package changed with intent.getData():"+pkgName);

                    // The contacts package name comes from the FloatingFeature setting and falls
                    // back to com.android.contacts.
                    String mPackageName = getFloatingPackageName("SEC_FLOATING_FEATURE_CONTACTS_CONFIG_PACKAGE_NAME", "com.android.contacts");
                    if(mPackageName.equals(pkgName)){
                        enableDisableShortcutSMS(context,pkgName);
                    }

                    // The received intent is no longer needed, so the variable is reused for the
                    // relayed broadcast.
                    intent = new Intent("com.sec.knox.action.PACKAGE_CHANGED");
                    SendBroadcastToOwner(context, intent, pkgName, currentUserId);
                    PackageManager pm = context.getPackageManager();
                    int pkgState = pm.getApplicationEnabledSetting(pkgName);
                    // Both disabled states remove the package's shortcuts; ENABLED and DEFAULT
                    // leave them in place.
                    if (pkgState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || pkgState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        removeShortcut(context, UserHandle.myUserId(), pkgName, "deleteShortcut", null);
                    }
                } catch (Exception ex) {
                    Log.d("PersonaShortcutReceiver", "Exception catched - PACKAGE_CHANGED");
                    ex.printStackTrace();
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
                String pkgName = intent.getData().getSchemeSpecificPart();
                Log.d("PersonaShortcutReceiver", "PACKAGE_REPLACED : " + pkgName);
                intent = new Intent("com.sec.knox.action.PACKAGE_UPDATED");
                SendBroadcastToOwner(context, intent, pkgName, currentUserId);
            	
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
                String pkgName = intent.getData().getSchemeSpecificPart();
                Log.d("PersonaShortcutReceiver", "PACKAGE_ADDED : " + pkgName);
                // An install that replaces an existing package is relayed as an update, like the
                // PACKAGE_REPLACED branch above.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                	Log.i("PersonaShortcutReceiver", "package is replaced and updated");
                	intent = new Intent("com.sec.knox.action.PACKAGE_UPDATED");
                    SendBroadcastToOwner(context, intent, pkgName, currentUserId);
                } else {
                	intent = new Intent("com.sec.knox.action.PACKAGE_ADDED");
                    SendBroadcastToOwner(context, intent, pkgName, currentUserId);
                }
            }  else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                // Read from an extra on the incoming intent; null when the extra is absent, and
                // forwarded as is.
                String pkgName =  intent.getStringExtra("pkgName");
                Log.d("PersonaShortcutReceiver", "LOCALE_CHANGED : " + pkgName);
                intent = new Intent("com.sec.knox.action.LOCALE_CHANGED");
                SendBroadcastToOwner(context, intent, pkgName,currentUserId);
            }
        } else {
          Log.d("PersonaShortcutReceiver"," PersonaShortcutReceiver onReceive() intent is null");
        }

    }

    /**
     * personaId is only logged; the shortcut is always created for the current user.
     */
    private void addShortcut(Context context, int personaId, String packageName, String commandType, ComponentName cn, String label, Bitmap iconBitmap) {
        int currentUser = UserHandle.myUserId();
        Log.d("addShortcut","currentUser:"+currentUser+"/"+UserHandle.myUserId()+"/"+personaId);
        if (cn != null) {
            Log.d("addShortcut parameter",packageName+"/"+commandType+"/"+cn.getPackageName()+"/"+cn.getClassName()+"/"+label);
        } else {
            Log.d("PersonaShortcutReceiver", "ComponentName from launcher is null");
        }

        RCPManager mBridge = (RCPManager) context.getSystemService("rcp");
        try {
            Log.i("PersonaShortcutReceiver", "pi for package 1: " + packageName );
			
            // Any other commandType falls through to the completion log without doing anything.
            if ("createShortcut".equals(commandType)) {
                Log.i("PersonaShortcutReceiver", " creating sc");
                PackageManager pm = context.getPackageManager();
                String shortcutLabel = null;
                Bitmap shortcutIcon = null;
                // Throws NameNotFoundException when the package is not installed for this user;
                // the catch below then skips the shortcut.
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                // A label or icon supplied by the launcher wins over the one loaded from the
                // application's info.
                if (label != null) {
                    Log.d("PersonaShortcutReceiver", "label from launcher is not null");
                    shortcutLabel = label;
                } else {
                    Log.d("PersonaShortcutReceiver", "label from launcher is null");
                    shortcutLabel = pi.applicationInfo.loadLabel(pm).toString();
                }
                if(iconBitmap != null) {
                    Log.d("PersonaShortcutReceiver", "bitmap from launcher is not null");
                    shortcutIcon = iconBitmap;
                } else {
                    Log.d("PersonaShortcutReceiver", "bitmap from launcher is null");
                    Drawable icon = pi.applicationInfo.loadIcon(pm);
                    if (icon instanceof BitmapDrawable) {
                        shortcutIcon = ((BitmapDrawable) icon).getBitmap();
                    } else {
                        // An adaptive or vector icon is drawn into a bitmap of its intrinsic size
                        shortcutIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(shortcutIcon);
                        // A drawable paints only inside its bounds, which start empty, so they
                        // must match the canvas before draw.
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                    }
                }
                Log.d("PersonaShortcutReceiver", "Now badge isn't required because of shortcut folder");
                Intent shortcutIntent = null;
                String uri = null;
                // An explicit component is preferred; otherwise the package's launcher activity is
                // used. When there is none, the null intent means nothing is sent.
                if (cn != null) {
                    Log.d("PersonaShortcutReceiver", "ComponentName from launcher is not null");
                    shortcutIntent = getShortcutIntentWithCn(packageName, cn, currentUser);
                } else {
                    Log.d("PersonaShortcutReceiver", "ComponentName from launcher is null");
                    shortcutIntent = getShortcutIntent(context, packageName, currentUser);
                }
                if (shortcutIntent != null) {
                    // toUri(0) serializes the intent, including its extras bundle, into one string
                    // the RCP service can store.
                    uri = shortcutIntent.toUri(0);
                    mBridge.handleShortcut(currentUser, packageName, shortcutLabel, shortcutIcon, uri, "create");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("PersonaShortcutReceiver", " complete sc");
    }

    /**
     * Each bundle uses the same keys as the single-shortcut extras. An item whose commandType is
     * not createShortcut is ignored by addShortcut.
     */
    private void addMultipleShortcut(Context context, List<Bundle> sclist) {
        Log.d("PersonaShortcutReceiver","sclist size :" + sclist.size());
        // addShortcut catches its own errors, so this catch only sees failures here, such as a
        // null item. Such a failure stops the remaining items.
        try {
            for(int i=0; i<sclist.size(); i++) {
                Log.d("PersonaShortcutReceiver","index :" + i);
                Bundle scitem = sclist.get(i);
                int itemPersonaId = scitem.getInt("personaId");
                String itemPackageName = scitem.getString("package");
                String itemCommandType  = scitem.getString("commandType");
                ComponentName itemCn  = scitem.getParcelable("component");
                String itemLabel  = scitem.getString("label");
                Bitmap itemIconBitmap  = scitem.getParcelable("iconBitmap");
                if (itemCn != null) {
                    Log.d("addShortcut parameter",itemPackageName+"/"+itemCommandType+"/"+itemCn.getPackageName()+"/"+itemCn.getClassName()+"/"+itemLabel);
                } else {
                    Log.d("PersonaShortcutReceiver", "ComponentName from launcher is null");
                }
                addShortcut(context, itemPersonaId, itemPackageName, itemCommandType, itemCn, itemLabel, itemIconBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("PersonaShortcutReceiver", "complete addMultipleShortcut");
    }

    private void removeShortcut(Context context, int personaId, String packageName, String commandType, ComponentName mComponentName) {

        int currentUser = UserHandle.myUserId();
        Log.d("removeShortcut","currentUser:"+currentUser+"/"+UserHandle.myUserId()+"/"+personaId);

        RCPManager mBridge = (RCPManager) context.getSystemService("rcp");

        try {
            Log.d("PersonaShortcutReceiver", "removeShortcut, Package Name : " + packageName);
            // Only deleteShortcut acts; any other type only logs.
            if ("deleteShortcut".equals(commandType)) {
                Intent shortcutIntent = null;
                String uri = null;

                if (mComponentName != null) {
                    Log.d("PersonaShortcutReceiver", "removeShortcut, ComponentName --> ClassName: "+mComponentName.getClassName());
                    shortcutIntent = getShortcutIntentWithCn(packageName, mComponentName, currentUser);
                }
 				// Without a component there is no intent to match, so the removal carries a null
 				// uri and only the package name.
 				if (shortcutIntent != null) {
                    uri = shortcutIntent.toUri(0);
                    mBridge.handleShortcut(currentUser, packageName, null, null, uri, "remove");
                } else {
                        mBridge.handleShortcut(currentUser, packageName, null, null, null, "remove");
                }
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("PersonaShortcutReceiver", " complete sc");
    }

    /**
     * Returns null when the package has no launcher activity.
     */
    private Intent getShortcutIntent(Context context, String packageName, int currentUser) {

        Intent shortcutIntent = null;
        PackageManager pManager = context.getPackageManager();
        Intent launchIntent = pManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // NEW_TASK and CLEAR_TOP make the app launch into a task, reusing an existing instance
            // of the activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent = new Intent(PERSONA_SHORTCUT);
            // Wraps the launch intent as a PERSONA_SHORTCUT command for the current user, keeping
            // its URI string under "uri".
            shortcutIntent.setData(Uri.parse("persona_shortcut://"));
            Bundle bundle = new Bundle();
            bundle.putInt("personaId", currentUser);
            bundle.putString("package", packageName);
            bundle.putString("commandType", "launchActivity");
            bundle.putString("uri",launchIntent.toUri(0));
            shortcutIntent.putExtras(bundle);
        }
        return shortcutIntent;
    }

    /**
     * Builds the same wrapper as getShortcutIntent but around an explicit MAIN intent for cn, so
     * it never returns null.
     */
    private Intent getShortcutIntentWithCn(String packageName, ComponentName cn, int currentUser) {

        Intent shortcutIntent = null;
        Intent launchIntent = new Intent();
        launchIntent.setComponent(cn);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent = new Intent(PERSONA_SHORTCUT);
        shortcutIntent.setData(Uri.parse("persona_shortcut://"));
        Bundle bundle = new Bundle();
        bundle.putInt("personaId", currentUser);
        bundle.putString("package", packageName);
        bundle.putString("commandType", "launchActivity");
        bundle.putString("uri",launchIntent.toUri(0));
        shortcutIntent.putExtras(bundle);
        return shortcutIntent;
    }

    private void SendBroadcastToOwner(Context context, Intent intent, String pkgName, int userId) {
        // Relays only from users with id 100 or above whose persona is not still being created.
        // For example, user 0 relays nothing, while user 150 relays to the owner unless it is a
        // secure folder.
        if (userId >= 100 && !mPersona.getStateManager(userId).inState(PersonaState.CREATING)) {
            UserHandle userHandle;
            // A secure folder receives the broadcast in its own user; other personas send it to
            // the owner.
            if (mPersona.getPersonaInfo(userId).isSecureFolder)
                userHandle = new UserHandle(userId);
            else
                userHandle = UserHandle.OWNER;
            // The receiver learns which package changed and in which user.
            intent.putExtra("pkgName", pkgName);
            intent.putExtra("currentUserId", userId);
            context.sendBroadcastAsUser(intent, userHandle);
        }
    }

    /* *************************** SHORTCUT SMS ********************************** */

    /**
     * Enable / Disable Shortcut Sms phone component in every persona when the state of the contacts package changed.
     * @param context
     * @param pkgName
     */
    private void enableDisableShortcutSMS(Context context , String pkgName) {
        // Only a user-disabled contacts package disables the phone shortcut component. An enabled
        // or default state re-enables it, and only on voice-capable devices outside kiosk mode.
        // The setting is applied for each persona id. Other states, such as
        // COMPONENT_ENABLED_STATE_DISABLED, leave it unchanged.
        PackageManager pm = context.getPackageManager();
        int pkgState = pm.getApplicationEnabledSetting(pkgName);
        boolean isVoiceCapable = isVoiceCapable(context);
        Log.i("PersonaShortcutReceiver", "app state=" + pkgState);
        IPackageManager iPM = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        ComponentName componentCallShortcut = new ComponentName("com.sec.knox.shortcutsms","com.sec.knox.shortcutsms.PhoneShortcut");
        int[] existingPersonas = mPersona.getPersonaIds();
        if(existingPersonas != null){
            try {
                if(pkgState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER){
                    Log.i("PersonaShortcutReceiver", "disable ShortcutSms-phone component");
                    for (int i = 0; i < existingPersonas.length; i++) {
                        // The last argument names this app's package as the caller of the setting
                        // change.
                        iPM.setComponentEnabledSetting(componentCallShortcut, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP, existingPersonas[i], context.getPackageName());
                    }
                } else if (pkgState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || pkgState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ){
                    Log.i("PersonaShortcutReceiver", "enable ShortcutSms-phone component:: isVoiceCapable: "+ isVoiceCapable);
                    if( isVoiceCapable && !PersonaManager.isKioskModeEnabled(context)){
                        for (int i = 0; i < existingPersonas.length; i++) {
                            iPM.setComponentEnabledSetting(componentCallShortcut, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP, existingPersonas[i], context.getPackageName());
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    private boolean isVoiceCapable(Context mContext){
        TelephonyManager TM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return TM.isVoiceCapable();
    }

    private String getFloatingPackageName(String mFloatingConst, String mDefaultPackageName){

        String mPackageName = mDefaultPackageName;
        try {
            // A NullPointerException here means the feature store is unavailable, and the default
            // package name is kept.
            mPackageName = FloatingFeature.getInstance().getString(mFloatingConst, mDefaultPackageName);
        } catch (NullPointerException e) {
            Log.i("PersonaShortcutReceiver","No FloatingFeature");
        }

        return (mPackageName);
    }

    /* *************************** End of SHORTCUT SMS ********************************** */

}
