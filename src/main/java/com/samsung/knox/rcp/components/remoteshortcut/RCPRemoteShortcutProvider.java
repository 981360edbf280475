/*
 * Runs as a queued background service that adds, removes or migrates home-screen shortcuts for
 * apps that run under another user. The "createOrRemove" extra picks the path, and the
 * "movefromfolder" extra is checked only when that value matches none of the known actions. On
 * create, the nested shortcut URI is resolved to a target activity, which gets an icon and label
 * from the package manager. The activity is then mapped to a local alias or shared activity
 * through ActivityMap or SpecialActivityMap, and install and badge-count broadcasts go out. On
 * remove, released mappings become uninstall broadcasts. The packageLabel field carries the
 * resolved label from the icon lookup back to the caller, so these calls rely on IntentService
 * handling one intent at a time.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.VendorMembers;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.util.GeneralUtil;
import android.util.Log;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.knox.rcp.components.R;
import com.samsung.knox.rcp.components.util.KnoxLog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As an IntentService, each intent is handled one after another on a single worker thread. That is
 * what lets the packageLabel and preInstalledAppsMinusEmail fields be reused between calls without
 * locking.
 */
public class RCPRemoteShortcutProvider extends IntentService{

    /**
     * Broadcast action that asks the launcher to drop a shortcut; sent once for each mapping
     * released in removeApplicationShortcut.
     */
    private static String ACTION_UNINSTALL_SHORTCUT="com.android.launcher.action.UNINSTALL_SHORTCUT";
    /**
     * Broadcast action that asks the launcher to place a shortcut; sent by
     * createApplicationShortcut together with the name, icon and launch intent extras.
     */
    private static String ACTION_INSTALL_SHORTCUT="com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Written by getApplicationShortcutIcon, which first resets it to null and then sets it from
     * the first resolved activity, and read back by onHandleIntent. It is only meaningful right
     * after that call.
     */
    private String packageLabel;
    private String TAG = "RemoteShortcutService";
    /**
     * Sent with the alias package and class, so the launcher can tie a count to the shortcut that
     * starts that alias.
     */
    private String ACTION_UPDATE_SHORTCUT_BADGECOUNT ="android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Broadcast to the owner user once every entry of a move request has been handled.
     */
    private String ACTION_SHORTCUTS_MIGRATION_DONE =
            "com.sec.knox.action.SHORTCUT_MIGRATION_DONE";

    /**
     * Stays null until a "move" request, which allocates a new set and fills it each time. A
     * package in the set is always given the shared special activity.
     */
    private Set<String> preInstalledAppsMinusEmail;

    /**
     * Base for each shortcut's data URI. Alias shortcuts append id 0, and special-activity
     * shortcuts append the id returned by SpecialActivityMap. That id is what tells apart many
     * shortcuts that all start the same special activity.
     */
    private Uri CONTENT_URI = Uri.parse("content://");

    /**
     * Appended to this app's package name to form the shared activity's class. During removal, map
     * keys that lack the alias prefix are read as ids for it.
     */
    private final String SPECIAL_ACTIVITY = "SpecialActivity";

    public RCPRemoteShortcutProvider() {
        // The string names the service's worker thread.
        super("RemoteShortcutService");
        KnoxLog.d(TAG," RemoteShortcutService  constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            KnoxLog.d(TAG," RemoteShortcutService onHandleIntent(): "+intent);

            if (intent != null) {
                Bundle bundle = intent.getExtras();
                KnoxLog.d(TAG," RemoteShortcutService onHandleIntent() UserHandle.myUserId:"+UserHandle.myUserId()+" "
                        +bundle.getString("packageName", null) + " "
                        +bundle.getString("packageLabel", null)
                        + " "+bundle.getString("createOrRemove", null));

                int userId = bundle.getInt("userId", -1);
                // A missing "userId" extra reads as -1, so the intent is dropped before any
                // mapping is touched.
                if (userId < 0) {
                    return ;
                }

                // This runs for every valid request before the action is chosen, so each branch
                // below sees the map in the same prepared state.
                ActivityMap.getInstance(getApplicationContext()).add_MarkForReleaseField_IfNotAdded();

                if ("create".equals(bundle.getString("createOrRemove", null))) {

                    String mPackageName = bundle.getString("packageName", null);
                    // Stays null when no package name is given, so the bitmap sent by the caller
                    // is used instead.
                    Bitmap tempRequestedIconBm = null;
                    if (mPackageName != null) {
                        // This call also sets the packageLabel field as a side effect.
                        tempRequestedIconBm = getApplicationShortcutIcon(
                                mPackageName,
                                bundle.getString("shortcutIntentUri", null),
                                userId);
                    }
                    // Without a package name, or when no label was resolved, the caller's
                    // "packageLabel" extra names the shortcut.
                    if (mPackageName == null || packageLabel == null) {
                        packageLabel = bundle.getString("packageLabel", null);
                    }

                    // An icon built from the package manager is preferred. Only when it could not
                    // be built does the "shortcutIcon" parcelable bitmap sent by the caller become
                    // the shortcut icon.
                    if (tempRequestedIconBm != null) {
                        createApplicationShortcut(
                                packageLabel,
                                tempRequestedIconBm,
                                bundle.getString("shortcutIntentUri", null),
                                bundle.getInt("counts"),
                                bundle.getBoolean("isPreInstalledPackage"));
                    } else {
                        createApplicationShortcut(
                                packageLabel,
                                (Bitmap)bundle.get("shortcutIcon"),
                                bundle.getString("shortcutIntentUri", null),
                                bundle.getInt("counts"),
                                bundle.getBoolean("isPreInstalledPackage"));
                    }
                } else if ("remove".equals(
                        bundle.getString("createOrRemove", null))) {

                    // Releases only the mappings for this package, further narrowed by class when
                    // the URI names a component.
                    removeApplicationShortcut(userId, bundle.getString("packageName", null),
                            "remove",
                            bundle.getString("shortcutIntentUri", null));
                }else if("removeAllForUser".equals(
                        bundle.getString("createOrRemove", null))) {
                    KnoxLog.d(TAG,"USER REMOVED " + userId);
                    // A null package and URI tell removeApplicationShortcut to release every
                    // mapping of the user, not one app.
                    removeApplicationShortcut(userId, null, "removeAllForUser", null);
                }else if ("move".equals(bundle.getString("movefromfolder"))) {
                    KnoxLog.d(TAG, " userid obtained " + userId);
                    // The set is rebuilt for each move request, and fillPreInstalledAppsMap must
                    // run after this allocation because it adds into the field directly.
                    preInstalledAppsMinusEmail = new HashSet<String>();
                    fillPreInstalledAppsMap();
                    moveShortcutsFromSetupWizardFolderToLauncher(bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        KnoxLog.d("RemoteShortcutService ", " RemoteShortcutService My Job is done");
    }

    /**
     * The shortcut URI is nested: its intent carries a "uri" extra that holds a second intent URI,
     * and that inner intent's component names the target activity. The method returns null when no
     * launcher activity resolves for the user on the non-calendar path. It also returns null when
     * a RemoteException comes from the package manager, since conversion to a bitmap happens last.
     */
    private Bitmap getApplicationShortcutIcon(String packageName,
            String shortcutIntentUri, int userId) {

        // Resource flag that, together with the vendor check below, decides whether the icon is
        // repacked into an icon tray.
        boolean afterZero=getApplicationContext().getResources().getBoolean(R.bool.after_zero);
        IPackageManager mPackageManager = IPackageManager.Stub
                .asInterface(ServiceManager.getService("package"));

        Bitmap iconBitmap = null;

        try {

            // Cleared first so a label resolved for an earlier intent can never be kept when this
            // lookup finds none.
            packageLabel = null;
            ComponentName mComponentName = null;
            Intent mIntent = null;
            Drawable icon = null;

            PackageManager mGetPkgMgr = getPackageManager();

            try {
                // A parse failure or a missing "uri" extra is only printed, leaving the component
                // null so the query below falls back to the package.
                mIntent = Intent.parseUri(shortcutIntentUri, 0);
                Bundle mBundle = mIntent.getExtras();
                String tempUri = mBundle.getString("uri");
                mIntent = Intent.parseUri(tempUri, 0);
                mComponentName = mIntent.getComponent();
                if (mComponentName == null) {
                    KnoxLog.d(TAG,"In getApplicationShortcutIcon(), ComponentName is null");
                } else {
                    KnoxLog.d(TAG,"In getApplicationShortcutIcon(), className : "
                            + mComponentName.getClassName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Builds a launcher query: an exact component when the inner URI named one, otherwise
            // any launcher activity in the package for that user.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if(mComponentName != null) {
                intent.setComponent(mComponentName);
            } else {
                intent.setPackage(packageName);
            }
            int flags = 0;
            GeneralUtil.isTablet();
            List<ResolveInfo> mResolveInfoList = mPackageManager.queryIntentActivities(
                    intent, null, flags, userId).getList();

            // calendar icon fix begins
            ApplicationInfo info = null;
            // The calendar package name comes from the feature config, with a default. For that
            // package the application icon from its ApplicationInfo is used instead of the first
            // resolved activity's icon.
            if (packageName.equals(getFloatingPackageName("SEC_FLOATING_FEATURE_CALENDAR_CONFIG_PACKAGE_NAME",
                    "com.android.calendar"))) {
                info = mPackageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA, userId);
                if (info != null) {
                    icon = info.loadIcon(mGetPkgMgr);
                }
            } else {
                // No launcher activity for the user gives no icon.
                if (mResolveInfoList.isEmpty() || mResolveInfoList.get(0) == null) return null;
                // calendar icon fix ends
                icon = getAppIcon(mResolveInfoList.get(0), userId);
            }
            // Tray packing needs the resource flag, a non-null icon and the vendor check on the
            // package to be true.
            if (afterZero && icon != null && VendorMembers.shouldPackIntoIconTray(mGetPkgMgr, packageName)) {
                icon = VendorMembers.getDrawableForIconTray(mGetPkgMgr, icon, 1);
            }

            // On the calendar path the resolve list may be empty; the label then stays null.
            if (!mResolveInfoList.isEmpty()) {
                packageLabel = mResolveInfoList.get(0).loadLabel(getPackageManager()).toString();
            }

            // A BitmapDrawable gives its bitmap directly. Any other drawable is drawn onto a new
            // ARGB_8888 bitmap at its intrinsic size, so a 144 by 144 adaptive or vector icon
            // becomes a 144 by 144 bitmap.
            if (icon != null) {
                if (icon instanceof BitmapDrawable) {
                    iconBitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                            icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(iconBitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
            }

        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return iconBitmap;
    }

    /**
     * The steps are parse the nested URI, pick an alias class, badge the icon, then broadcast. If
     * no alias can be found in either map, nothing is sent.
     */
    private void createApplicationShortcut(String packageLabel, Bitmap tempRequestedIconBm,
            String shortcutIntentUri, int badgeCount, boolean isPreInstalledPackageMinusEmail) {

        KnoxLog.d(TAG,"in create shortcut");
        String  aliasClassName = null;
        String className = null;
        int personaId = 0;
        String packageName = null;
        Intent intentForUri = null;
        Bundle bundle = null;
        String shortcutIntentUriString = null;
        Intent intentForComponent = null;

	    Intent intent = new Intent();
        Intent mShortcutIntent = new Intent();
        Uri mShortcutuIdentifier = null;

        String mAliasPackageName = getPackageName();
        boolean isDummyActivityExhasuted = false;
        try {
            // The outer intent's extras give the persona id and the inner URI. If parsing fails,
            // personaId stays 0 and package and class stay null, but creation still goes on with
            // those values.
            intentForUri = Intent.parseUri(shortcutIntentUri, 0);
            bundle = intentForUri.getExtras();
            personaId = bundle.getInt("personaId");
            KnoxLog.d(TAG, "intentForUri : " + intentForUri);
            KnoxLog.d(TAG, "bundle : " + bundle);
            shortcutIntentUriString = bundle.getString("uri");
            KnoxLog.d(TAG, "shortcutIntentUriString : " + shortcutIntentUriString);
            intentForComponent = Intent.parseUri(shortcutIntentUriString, 0);
            KnoxLog.d(TAG, "intentForComponent : " + intentForComponent);
            ComponentName mComponentName = intentForComponent.getComponent();
            if (mComponentName == null) {
                KnoxLog.d(TAG,"ComponentName is null");
            } else {
                className = mComponentName.getClassName();
                packageName = mComponentName.getPackageName();
                KnoxLog.d(TAG, "className : " + className);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityMap mActivityMap =  ActivityMap.getInstance(getApplicationContext());
        if (mActivityMap != null) {
            // Stale entries are cleared before a new alias is asked for below.
            mActivityMap.clearPrefsForRemovedShortcuts();
        }

        //check if preinstalled
        if (isPreInstalledPackageMinusEmail) {
            SpecialActivityMap mSpecialActivityMap =
                    SpecialActivityMap.getInstance(getApplicationContext());
            if (mSpecialActivityMap != null) {
                long mDataValue = mSpecialActivityMap.setRealActivityName(
                        personaId, packageName, className, packageLabel);
                aliasClassName = SPECIAL_ACTIVITY;
                mShortcutuIdentifier = ContentUris.withAppendedId(CONTENT_URI, mDataValue);
                KnoxLog.d(TAG, "data added " + mShortcutuIdentifier.toString());
            }
        } else {
            if (mActivityMap != null) {
                // ActivityMap gives back the name of a free alias activity, or null when none is
                // left. Alias shortcuts always use data id 0, since the class alone is enough to
                // identify them.
                aliasClassName = mActivityMap.setRealActivityName(
                        personaId, packageName, className, packageLabel);
                mShortcutuIdentifier = ContentUris.withAppendedId(CONTENT_URI, 0l);
                KnoxLog.d(TAG, "data added " + mShortcutuIdentifier.toString());
            }

            // When no alias is free, the code falls back to the special activity, just as a
            // preinstalled package would.
            if (aliasClassName == null) {
                KnoxLog.d(TAG, " dummy activities exhausted");
                isDummyActivityExhasuted = true;
                SpecialActivityMap mSpecialActivityMap =
                        SpecialActivityMap.getInstance(getApplicationContext());
                if (mSpecialActivityMap != null) {
                    long mDataValue = mSpecialActivityMap.setRealActivityName(
                            personaId, packageName, className, packageLabel);
                    aliasClassName = SPECIAL_ACTIVITY;
                    mShortcutuIdentifier = ContentUris.withAppendedId(CONTENT_URI, mDataValue);
                    KnoxLog.d(TAG, "data added because dummy exhausted "
                            + mShortcutuIdentifier.toString());
                }
            }
        } // end of non preinstalled package

        KnoxLog.d(TAG, "alias className : " + aliasClassName + " package name " + mAliasPackageName);
        if (aliasClassName != null) {

            Intent badgeShortcutIntent;

			// The user badge for personaId is drawn onto the icon before the icon goes into the
			// install extras.
			tempRequestedIconBm = addBadgeToIcon(tempRequestedIconBm, personaId, packageName, className);
            // defining the Intent, which can launch the activity
            mShortcutIntent.setClassName(mAliasPackageName,
                    mAliasPackageName + "." + aliasClassName);
            mShortcutIntent.setAction(Intent.ACTION_MAIN);
            // The data URI built above is what removal later rebuilds to find the same shortcut.
            mShortcutIntent.setData(mShortcutuIdentifier);

            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, packageLabel);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, tempRequestedIconBm);
            intent.setAction(ACTION_INSTALL_SHORTCUT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // For packages in the live-icon set, the target user and the real component string are
            // added so the launcher can tie the shortcut to the real app.
            if (ActivityMap.getLIVE_ICON_PACKAGES().contains(packageName)) {
                //For livestar
                intent.putExtra("userid", personaId);
                intent.putExtra("liveicon_cmpname", packageName + "/" + className);
                Log.d(TAG,"liveicon_cmpname:"+packageName + "/" + className);
            }

            try {
                // The shortcut intent is stored as a new Intent parsed back from its own URI form.
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        Intent.parseUri(mShortcutIntent.toUri(0), 0));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            /*
             * Special activity used if - 1.preinstalled package or 2.dummy
             * activties finished
             * No badge needs to be implemented for the special activity
             */
            if (isPreInstalledPackageMinusEmail || isDummyActivityExhasuted) {

                KnoxLog.d(TAG, " package needs special activity since there is no badge");
                KnoxLog.d(TAG, " isDummyActivityExhasuted "+isDummyActivityExhasuted);

                Log.d(TAG,"sending broascast to install shortcut only");
                // Special-activity shortcuts get only the install broadcast, since the badge
                // intent names a single alias class.
                sendBroadcast(intent);
            } else {
                KnoxLog.d(TAG, " package needs normal alias activity ");
                // The badge broadcast names the alias package and class, and it is sent after the
                // install broadcast.
                badgeShortcutIntent = new Intent();
                badgeShortcutIntent.putExtra("badge_count", badgeCount);
                badgeShortcutIntent.putExtra("badge_count_package_name", mAliasPackageName);
                badgeShortcutIntent.putExtra("badge_count_class_name", mAliasPackageName + "." + aliasClassName);
                badgeShortcutIntent.setAction(ACTION_UPDATE_SHORTCUT_BADGECOUNT);
                Log.d(TAG,"sending broascast to install shortcut with badgeCount");
                sendBroadcast(intent);
                sendBroadcast(badgeShortcutIntent);
            }

        } else {
            KnoxLog.d(TAG, "alias class name is null");
        }
    }

    /**
     * Each Bundle in the "shortcutInfo" list carries a name, an outer URI and a badge count. The
     * package comes from the outer intent's "package" extra and the class from the inner URI's
     * component. Entries that checkIfShortcutIsMade already knows are skipped. The done broadcast
     * goes out after the loop even when entries fail to parse.
     */
    private void moveShortcutsFromSetupWizardFolderToLauncher(Bundle bundle){

        ArrayList<Bundle> shortcutInfos = new ArrayList<Bundle>();
        boolean isPreInstalledPackageMinusEmail = false;
        Intent shortuctIntent = null;
        Intent intentForComponent;
        Bundle mBundleIntent;
        String shortcutIntentUriString;
        ActivityMap mactivityMap = ActivityMap.getInstance(getApplicationContext());
        String className = null;


        shortcutInfos = bundle.getParcelableArrayList("shortcutInfo");
        // A missing list makes size() throw here; the exception is caught in onHandleIntent and no
        // done broadcast is sent.
        KnoxLog.d(TAG, " number if shortcuts to be moved " + shortcutInfos.size());
        for (int i = 0; i != shortcutInfos.size(); i++) {
            Bundle shortcutInfo = shortcutInfos.get(i);
            String shortcutName = shortcutInfo.getString("shortcutName");
            String shortcutIntentUri = shortcutInfo.getString("uri");
            int badgeCount = shortcutInfo.getInt("badgeCount");
            try {
                // An entry whose URI does not parse is skipped, but the loop keeps going with the
                // next entry.
                shortuctIntent = Intent.parseUri(shortcutIntentUri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                shortuctIntent = null;
            }


            if (shortuctIntent != null) {
                mBundleIntent = shortuctIntent.getExtras();
                // Here the package is read from the outer intent's "package" extra, not from the
                // inner component as in the create path.
                String packageName = mBundleIntent.getString("package");

                if (preInstalledAppsMinusEmail != null) {
                    if (preInstalledAppsMinusEmail.contains(packageName)) {
                        KnoxLog.d(TAG, " preinstalled Package name is " + packageName);
                        isPreInstalledPackageMinusEmail = true;
                    } else {
                        KnoxLog.d(TAG, " set does not contain package");
                    }
                } else {
                    KnoxLog.d(TAG, " set is null ");
                }

                int personaId = mBundleIntent.getInt("personaId");
                shortcutIntentUriString = mBundleIntent.getString("uri");
                KnoxLog.d(TAG, "shortcutIntentUriString : " + shortcutIntentUriString);
                try {
                    intentForComponent = Intent.parseUri(shortcutIntentUriString, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    intentForComponent = null;
                }
                KnoxLog.d(TAG, "intentForComponent : " + intentForComponent);

                if (intentForComponent != null) {
                    ComponentName mComponentName = intentForComponent.getComponent();
                    if (mComponentName == null) {
                        KnoxLog.d(TAG,"ComponentName is null");
                        className = null;
                    } else {
                        className = mComponentName.getClassName();
                        KnoxLog.d(TAG, "className : " + className);
                    }

                    // The persona id doubles as the user for the package lookup. The label this
                    // call stores in the field is not used here, because shortcutName from the
                    // entry is passed on instead.
                    Bitmap tempRequestedIconBm = getApplicationShortcutIcon(packageName,
                            shortcutIntentUri, personaId);
                    tempRequestedIconBm = addBadgeToIcon(tempRequestedIconBm, personaId, packageName, className);

                    // Duplicates are matched on persona, package, class and shortcut name, so
                    // running a move again does not add a second shortcut.
                    if (!mactivityMap.checkIfShortcutIsMade(mBundleIntent.getInt("personaId"),
                            packageName,
                            className,
                            shortcutName)) {
                        createApplicationShortcut(shortcutName, tempRequestedIconBm, shortcutIntentUri, badgeCount, isPreInstalledPackageMinusEmail);
                    } else {
                        KnoxLog.d(TAG, " SHORTCUT ALREADY MADE NO NEED TO MAKE AGAIN ");
                    }
                }
                // Reset for each entry so a preinstalled package does not force the special
                // activity onto the entries after it.
                isPreInstalledPackageMinusEmail = false;
            }
        }

        Intent informGWS = new Intent();
        informGWS.setAction(ACTION_SHORTCUTS_MIGRATION_DONE);

        // Sent as the owner user whatever user this service runs in.
        sendBroadcastAsUser(informGWS, UserHandle.OWNER);
    }

    /**
     * The bitmap is wrapped in a drawable and badged by UserManager for the given user, then
     * turned back into a bitmap in the same way as in getApplicationShortcutIcon. It returns null
     * when the badged drawable is null.
     */
    private Bitmap addBadgeToIcon(Bitmap intentBtimap, int personaId, String shortcutPkgName, String shortcutClassName){

        KnoxLog.d(TAG, "addBadgeToIcon start");
		UserManager usermgr = UserManager.get(getApplicationContext());
		Drawable drawable = new BitmapDrawable(getResources(), intentBtimap);
		Drawable badged = usermgr.getBadgedIconForUser(drawable, new UserHandle(personaId));
        Bitmap iconBitmap = null;

        if (badged != null) {
            if (badged instanceof BitmapDrawable) {
            	iconBitmap = ((BitmapDrawable) badged).getBitmap();
            } else {
            	iconBitmap = Bitmap.createBitmap(badged.getIntrinsicWidth(),
            			badged.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(iconBitmap);
                badged.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                badged.draw(canvas);
            }
        }
        KnoxLog.d(TAG, "addBadgeToIcon end");
        return iconBitmap;
	}
	
	/**
	 * The mappings are released first, then each released entry is turned into an uninstall
	 * broadcast. The shortcut intent is rebuilt for each entry so that it matches the one
	 * installed by createApplicationShortcut.
	 */
	private void removeApplicationShortcut(int userId, String packageName, String mActionShortcut,String mShortcutIntentUri) {

		String className = null;
		Intent mIntentForUri = null;
		Bundle mBundle = null;
		String mShortcutIntentUriString = null;
		Intent mIntentForComponent = null;
        HashMap<String,ActivityMapInfo> mDummyActivtyMap = null;
        Intent updateBadgeShortcutIntent;

		String mAliasPackageName = getPackageName();
		Intent intent = new Intent();
        Intent mShortcutIntent = new Intent();

        // Map keys with this prefix are alias activity class names. All other keys are numeric
        // data ids of the special activity.
        String aliasActivityPrefix = "Activity";


        // A single badge intent is reused for every entry, and its extras are overwritten before
        // each send.
        updateBadgeShortcutIntent = new Intent ("android.intent.action.BADGE_COUNT_UPDATE");

        ActivityMap mActivityMap =  ActivityMap.getInstance(getApplicationContext());
        Log.d(TAG,"removeApplicationShortcut , action : " +
                mActionShortcut + " , userId : " + userId + " , packageName : " + packageName +
                " , mShortcutIntentUri : " + mShortcutIntentUri);
        if (mActionShortcut.equals("remove")) {
            try {
				// A null or empty URI releases the package's mappings with a null class, as does
				// an inner URI with no component.
				if (mShortcutIntentUri != null && !mShortcutIntentUri.isEmpty()) {


                    mIntentForUri = Intent.parseUri(mShortcutIntentUri, 0);
                    mBundle = mIntentForUri.getExtras();
                    mShortcutIntentUriString = mBundle.getString("uri");
                    KnoxLog.d(TAG,
                            "removeApplicationShortcut, mShortcutIntentUriString : "
                                    + mShortcutIntentUriString);
                    mIntentForComponent = Intent.parseUri(mShortcutIntentUriString, 0);
                    KnoxLog.d(TAG, "removeApplicationShortcut, mIntentForComponent : "
                            + mIntentForComponent);
                    ComponentName mComponentName = mIntentForComponent.getComponent();
                    if (mComponentName == null) {
                        KnoxLog.d(TAG, "removeApplicationShortcut, ComponentName is null");
                        mDummyActivtyMap = mActivityMap.releaseVirtualActivity(userId, packageName, null);
                    } else {
                        className = mComponentName.getClassName();
                        KnoxLog.d(TAG,
                                "removeApplicationShortcut, mComponentName --> ClassName : "
                                        + className);
                        mDummyActivtyMap = mActivityMap.releaseVirtualActivity(
                                userId, packageName, className);
                    }
				} else {
					KnoxLog.d(TAG, "removeApplicationShortcut, ClassName is null");
					mDummyActivtyMap =  mActivityMap.releaseVirtualActivity(
                            userId, packageName, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else if (mActionShortcut.equals(
                "removeAllForUser")) {
            // Releases every mapping held for the user, as used when the user is removed.
            mDummyActivtyMap = mActivityMap.releaseVirtualActivity(userId);
        }

        if (mDummyActivtyMap != null) {
            KnoxLog.d(TAG, "number of shortcuts to removed " + mDummyActivtyMap.size());
            KnoxLog.d(TAG, "alias packagne name to be removed " + mAliasPackageName);
            // Entries with a null key or a null value are skipped without a broadcast.
            for (Map.Entry<String, ActivityMapInfo> mEntry : mDummyActivtyMap.entrySet()) {
                String mKeyValue = mEntry.getKey();
                ActivityMapInfo mActivityInfo = mEntry.getValue();
                String mAliasClassName = null;
                if (mActivityInfo != null && mKeyValue != null) {
                    // A new intent for each entry keeps extras such as the live-icon ones from
                    // carrying over to the next entry.
                    intent = new Intent();
                    KnoxLog.d(TAG, "Key Value from shared Pref: " +mKeyValue);
                    KnoxLog.d(TAG, "Label name " + mActivityInfo.getLable());
                    // For example, a key Activity7 rebuilds <this package>.Activity7 with data id
                    // 0 and also resets that alias's badge count to 0. A key of 42 instead
                    // rebuilds the special activity with data id 42.
                    if (mKeyValue.startsWith(aliasActivityPrefix)) {
                        mAliasClassName = mAliasPackageName + "." + mKeyValue;
                        updateBadgeShortcutIntent.putExtra(
                                "badge_count", 0);
                        mShortcutIntent.setClassName(mAliasPackageName,
                                mAliasClassName);
                        mShortcutIntent.setData(ContentUris.withAppendedId(
                                CONTENT_URI,0));
                        updateBadgeShortcutIntent.putExtra(
                                "badge_count_package_name", mAliasPackageName);
                        updateBadgeShortcutIntent.putExtra(
                                "badge_count_class_name", mAliasClassName);
                        sendBroadcast(updateBadgeShortcutIntent);
                    } else {
                        KnoxLog.d(TAG, "Special activity shortcut being removed");
                        mShortcutIntent.setClassName(mAliasPackageName,
                                mAliasPackageName + "." + SPECIAL_ACTIVITY);
                        mShortcutIntent.setData(ContentUris.withAppendedId(CONTENT_URI,
                                Long.valueOf(mKeyValue)));
                    }
                    mShortcutIntent.setAction(Intent.ACTION_MAIN);

                    try {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                Intent.parseUri(mShortcutIntent.toUri(0), 0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    // These live-icon extras match those set at install time, now taken from the
                    // stored mapping rather than from a URI.
                    if (ActivityMap.getLIVE_ICON_PACKAGES().contains(mActivityInfo.getPackageName())) {
                        //For livestar
                        intent.putExtra("userid", userId);
                        intent.putExtra("liveicon_cmpname",
                                mActivityInfo.getPackageName() + "/" + mActivityInfo.getClassName());
                        KnoxLog.d(TAG,"liveicon_cmpname:" + mActivityInfo.getPackageName() + "/" + mActivityInfo.getClassName());
                    }
                    KnoxLog.d(TAG,"----- sending Intent - " + ACTION_UNINSTALL_SHORTCUT + " -----");
                    KnoxLog.d(TAG,"----- For : Package - " + mActivityInfo.getPackageName() + " -----");
                    KnoxLog.d(TAG,"----- For : Class - " + mActivityInfo.getClassName() + " -----");
                    KnoxLog.d(TAG,"----- For : Persona - " + mActivityInfo.getPersonaId() +" -----");
                    // The launcher is given the label stored in the mapping, together with the
                    // rebuilt intent, as the shortcut name.
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mActivityInfo.getLable());
                    intent.setAction(ACTION_UNINSTALL_SHORTCUT);
                    sendBroadcast(intent);
                }
            }
        }
	}
	
	/**
	 * Fills the set used by the move path. Most entries are fixed package names, and two come from
	 * the feature config with their defaults. Since it is a Set, a config value equal to a fixed
	 * entry is stored only once.
	 */
	private void fillPreInstalledAppsMap() {
        KnoxLog.d(TAG, "fill preinstalled apps start");

        preInstalledAppsMinusEmail.add("com.samsung.android.app.memo");
        preInstalledAppsMinusEmail.add("com.infraware.polarisviewer5");
        preInstalledAppsMinusEmail.add("com.android.browser.provider");
        preInstalledAppsMinusEmail.add("com.google.android.marvin.talkback");
        preInstalledAppsMinusEmail.add("com.google.android.gm");

        preInstalledAppsMinusEmail.add("com.android.chrome");
        preInstalledAppsMinusEmail.add("com.google.android.apps.maps");
        preInstalledAppsMinusEmail.add("com.google.android.gms");
        preInstalledAppsMinusEmail.add("com.google.android.gsf");
        preInstalledAppsMinusEmail.add("com.google.android.setupwizard");
        preInstalledAppsMinusEmail.add("com.google.android.gsf.login");
        preInstalledAppsMinusEmail.add("com.google.android.feedback");
        preInstalledAppsMinusEmail.add("com.google.android.partnersetup");
        preInstalledAppsMinusEmail.add("com.android.vending");
        preInstalledAppsMinusEmail.add("com.google.android.street");
        preInstalledAppsMinusEmail.add("com.google.android.backuptransport");
        preInstalledAppsMinusEmail.add("com.google.android.configupdater");
        preInstalledAppsMinusEmail.add("com.google.android.syncadapters.contacts");
        preInstalledAppsMinusEmail.add("com.google.android.syncadapters.calendar");
        preInstalledAppsMinusEmail.add("com.google.android.tts");


        preInstalledAppsMinusEmail.add("com.gd.mobicore.pa");

        preInstalledAppsMinusEmail.add("com.baidu.map.location");
        preInstalledAppsMinusEmail.add("com.amap.android.location");
        preInstalledAppsMinusEmail.add("com.samsung.locationhistory");

        // Uses the feature-config lookup, so a device that sets another calendar or contacts
        // package gets that name instead of the default.
        preInstalledAppsMinusEmail.add(getFloatingPackageName("SEC_FLOATING_FEATURE_CALENDAR_CONFIG_PACKAGE_NAME",
                "com.android.calendar"));
        preInstalledAppsMinusEmail.add(getFloatingPackageName("SEC_FLOATING_FEATURE_CONTACTS_CONFIG_PACKAGE_NAME",
                "com.android.contacts"));
        preInstalledAppsMinusEmail.add("com.sec.android.app.camera");
        preInstalledAppsMinusEmail.add("com.sec.android.widgetapp.SPlannerAppWidget");
        preInstalledAppsMinusEmail.add("com.sec.android.widgetapp.digitalclock");
        preInstalledAppsMinusEmail.add("com.sec.android.app.music");
        preInstalledAppsMinusEmail.add("com.sec.android.app.soundalive");
        preInstalledAppsMinusEmail.add("com.sec.android.app.myfiles");
        preInstalledAppsMinusEmail.add("com.sec.android.app.samsungapps");
        preInstalledAppsMinusEmail.add("com.osp.app.signin");
        preInstalledAppsMinusEmail.add("com.sec.android.app.billing");

        // Browsers
        preInstalledAppsMinusEmail.add("com.sec.android.app.sbrowser");
        preInstalledAppsMinusEmail.add("com.sec.sprextension");
        preInstalledAppsMinusEmail.add("com.android.browser");
        preInstalledAppsMinusEmail.add("com.sec.android.gallery3d");
        preInstalledAppsMinusEmail.add("com.samsung.android.mdm");
        preInstalledAppsMinusEmail.add("com.samsung.android.fingerprint.service");
        preInstalledAppsMinusEmail.add("com.android.externalstorage");
        preInstalledAppsMinusEmail.add("com.samsung.everglades.video");
        preInstalledAppsMinusEmail.add("com.sec.android.app.videoplayer");
        preInstalledAppsMinusEmail.add("com.sec.android.app.SamsungContentsAgent");
        preInstalledAppsMinusEmail.add("com.samsung.android.app.pinboard");
        preInstalledAppsMinusEmail.add("com.sec.enterprise.mdm.vpn");
        preInstalledAppsMinusEmail.add("com.samsung.helphub");
        KnoxLog.d(TAG, "fill preinstall apps end");
    }

    /**
     * Loads the activity icon at the density chosen by getIconDensityDpi. Falls back to the default
     * loadIcon when that fails. A CSC override, first by activity name and then by package name,
     * replaces the result when one is present.
     */
    public Drawable getAppIcon(ResolveInfo rInfo, int userId) {
        Drawable originalIcon = null;
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo info = rInfo.activityInfo.applicationInfo;
        Resources res = null;
        try {
            // If the app's resources cannot be found, res stays null and the density lookup is
            // skipped in favour of the plain loadIcon fallback.
            res = pm.getResourcesForApplication(info);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if( res != null) {
            int iconId = rInfo.activityInfo.getIconResource();
            try {
                // Loads the same icon resource at the density chosen by getIconDensityDpi, so it
                // is drawn sharp at the shortcut's icon size.
                originalIcon = res.getDrawableForDensity(iconId, getIconDensityDpi(getApplicationContext().getResources()),null);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        if( originalIcon == null ) {
            originalIcon = rInfo.activityInfo.loadIcon(pm);
        }

        Drawable dr = null;
        if( originalIcon != null ) {
            // Get CSC icon
            // if NULL use default
            dr = VendorMembers.getCSCPackageItemIcon(pm, rInfo.activityInfo.name);
            if (dr == null)
                dr = VendorMembers.getCSCPackageItemIcon(pm, rInfo.activityInfo.packageName);
        }
        if(dr != null) originalIcon = dr;
        return originalIcon;
    }

    /**
     * Picks the icon density matching the knox icon size relative to the standard icon size.
     * Equal sizes return the display density as it is. FotaIconUpdateReceiver uses it too.
     */
    static int getIconDensityDpi(Resources mRes) {
        // The target icon size comes from this app's resources and the standard size from the
        // system resources.
        Resources mSystemRes = Resources.getSystem();
        int mIconDpi;

        int mTargetIconSize = mRes.getDimensionPixelSize(R.dimen.knox_app_icon_width);
        int mStandardIconSize = mSystemRes.getDimensionPixelSize(android.R.dimen.app_icon_size);

        DisplayMetrics mDM = mRes.getDisplayMetrics();

        // When the sizes match, no scaling is needed and the display density is used unchanged.
        if (mTargetIconSize == mStandardIconSize) {
            mIconDpi = mDM.densityDpi;
        } else {
            // Float division keeps the fraction. For example, 96 over 72 gives about 1.333, where
            // integer division would give 1.
            float mRatio = (float) mTargetIconSize / mStandardIconSize;
            // The cast truncates. For example, a density of 320 times 1.333 gives 426.
            int mTargetDPI = (int)(mDM.densityDpi * mRatio);

            // The target is rounded up to the next standard bucket. For example, 426 is above 320
            // and at most 480, so 480 is returned. Anything above the extra-extra-high bucket gets
            // the highest one.
            if( mTargetDPI <= DisplayMetrics.DENSITY_LOW ) {
                mIconDpi = DisplayMetrics.DENSITY_LOW;
            } else if( mTargetDPI  <= DisplayMetrics.DENSITY_MEDIUM ) {
                mIconDpi = DisplayMetrics.DENSITY_MEDIUM;
            } else if( mTargetDPI  <= DisplayMetrics.DENSITY_HIGH ) {
                mIconDpi = DisplayMetrics.DENSITY_HIGH;
            } else if( mTargetDPI  <= DisplayMetrics.DENSITY_XHIGH ) {
                mIconDpi = DisplayMetrics.DENSITY_XHIGH;
            } else if( mTargetDPI  <= DisplayMetrics.DENSITY_XXHIGH ) {
                mIconDpi = DisplayMetrics.DENSITY_XXHIGH;
            } else {
                mIconDpi = DisplayMetrics.DENSITY_XXXHIGH;
            }
        }

        return mIconDpi;
    }

    /**
     * Reads a package name from the feature config. A NullPointerException thrown when the config
     * is not there is caught, and the default is used instead.
     */
    private String getFloatingPackageName(String mFloatingConst, String mDefaultPackageName) {
        String mPackageName = mDefaultPackageName;
        try {
            mPackageName = FloatingFeature.getInstance().getString(mFloatingConst, mDefaultPackageName);
        } catch (NullPointerException ne) {
            Log.i(TAG, "No FloatingFeature");
        }
        return mPackageName;
    }
}
