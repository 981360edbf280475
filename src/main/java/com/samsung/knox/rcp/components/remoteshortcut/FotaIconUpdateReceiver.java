/*
 * Runs at boot completion in the owner user and rebuilds launcher shortcuts that point at apps
 * inside other personas. onReceive first sets the shared fields (context, managers, alias package
 * name) that every helper reads, so no helper works before that setup.
 * deleteShortcutOnPackageChange then walks the ActivityMap shortcut table and drops shortcuts
 * whose app or launch activity no longer matches, moving three legacy packages to their
 * replacements. On an isFOTAUpgrade boot where the stored icon preference calls for it,
 * updateKnoxShortcutIcon removes and re-creates every shortcut with a freshly loaded, user-badged
 * icon, keeping its badge count. All shortcut changes are launcher broadcasts that target alias
 * activities in this package.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.VendorMembers;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.secutil.Log;

import com.samsung.android.feature.FloatingFeature;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FotaIconUpdateReceiver extends BroadcastReceiver {

    private String TAG = "FotaIconUpdateReceiver";
    /**
     * Launcher broadcast actions; removal and creation both go through these, so remove and create
     * must build matching shortcut intents.
     */
    private final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private final String ACTION_UPDATE_SHORTCUT_BADGECOUNT = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Legacy-to-replacement package pairs: the old email package always maps to the new one, while
     * calendar and contacts map only when the floating feature config names the replacement.
     */
    private final String NEW_EMAIL_PACKAGE_NAME = "com.samsung.android.email.provider";
    private final String OLD_EMAIL_PACKAGE_NAME = "com.samsung.android.email.ui";
    private final String CALENDAR_DEFAULT_PACKAGE_NAME = "com.android.calendar";
    private final String CALENDAR_FLOATING_PACKAGE_NAME = "com.samsung.android.calendar";
    private final String CONTACT_DEFAULT_PACKAGE_NAME = "com.android.contacts";
    private final String CONTACT_FLOATING_PACKAGE_NAME = "com.samsung.android.contacts";
    /**
     * Base URI to which a numeric id is appended as the shortcut intent's data, so shortcuts
     * sharing one alias class still differ.
     */
    private final Uri CONTENT_URI = Uri.parse("content://");
    /**
     * Alias class suffix used for shortcut keys that do not start with mAliasActivityPrefix; such
     * keys are decimal ids.
     */
    private final String SPECIAL_ACTIVITY = "SpecialActivity";
    /**
     * Stored in preferences after each owner boot; a stored value that differs from this (other
     * than 0) forces an icon refresh.
     */
    private final int KNOX_ICON_VERSION = 1;
    private Context mContext = null;
    private PersonaManager mPersonaManager = null;
    private PackageManager mPackageManager = null;
    private ActivityMap mActivityMap = null;
    /**
     * Shortcut key to target info, as returned by ActivityMap; refilled by each pass that walks
     * the shortcuts.
     */
    private HashMap<String, ActivityMapInfo> mActivityInfoMap = null;
    /**
     * Badge counts captured before shortcuts are removed, so re-created shortcuts can get them
     * back.
     */
    private HashMap<String, Integer> mBadgeCountMap = null;
    /**
     * This app's own package; every shortcut intent targets one of its alias activities.
     */
    private String mAliasPackageName = null;
    private String mAliasActivityPrefix = "Activity";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive , Atcion :" + intent.getAction());
        // Only boot completion does any work; other actions are just logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // These fields must be set before any helper runs, since all of them read mContext,
            // mPackageManager or mAliasPackageName.
            this.mContext = context;
            mPersonaManager = (PersonaManager) context.getSystemService("persona");
            mPackageManager = context.getPackageManager();
            mAliasPackageName = context.getPackageName();
            Log.d(TAG, "onReceive , isFOTAUpgrade : " + mPersonaManager.isFOTAUpgrade());
            Log.d(TAG, "onReceive , UserHandle.myUserId() == " + UserHandle.myUserId());

            // Only the owner user acts; the same receiver running in another user does nothing.
            if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
                // Package cleanup runs on every owner boot, before and independent of the upgrade
                // check.
                deleteShortcutOnPackageChange();
                if (mPersonaManager.isFOTAUpgrade()) {
                    // Worked cases: 0 (never written) refreshes only if
                    // isFotaUpgradeVersionChanged is true; 1 equals KNOX_ICON_VERSION, so there is
                    // no refresh; any other stored value always refreshes.
                    int knoxIconVersion = getKnoxIconPreference();
                    Log.d(TAG, "onReceive , getKnoxIconPreference() : " + knoxIconVersion);
                    if (knoxIconVersion == 0) {
                        Log.d(TAG, "onReceive , mPersonaManager.isFotaUpgradeVersionChanged :"
                                + mPersonaManager.isFotaUpgradeVersionChanged());
                        if (mPersonaManager.isFotaUpgradeVersionChanged()) {
                            updateKnoxShortcutIcon();
                        }

                    } else if (knoxIconVersion != KNOX_ICON_VERSION) {
                        updateKnoxShortcutIcon();

                    }
                }
                // Written on every owner boot, upgrade or not, so the next boot reads 1 and skips
                // the refresh.
                setKnoxIconPreference(KNOX_ICON_VERSION);
            }
        }
    }

    /**
     * For each stored shortcut, checks within that shortcut's persona whether its package is
     * installed and its launch activity still has the stored class. If not, the shortcut is
     * removed and its ActivityMap slot released. Legacy email, calendar and contacts shortcuts are
     * instead re-created against the replacement package, keeping their badge count.
     */
    private void deleteShortcutOnPackageChange() {
        Log.d(TAG, "Start of delelteShortcutOnPackageChange");
        mActivityMap = ActivityMap.getInstance(mContext);
        mActivityInfoMap = mActivityMap.getAllShortCutsActivityMap();

        if (mActivityInfoMap != null) {
            for (Map.Entry<String, ActivityMapInfo> mEntry : mActivityInfoMap.entrySet()) {
                String mKey = mEntry.getKey();
                ActivityMapInfo mActivityInfo = mEntry.getValue();
                if ((mActivityInfo != null) && (mKey != null)) {
                    boolean isPresent = false;
                    String mPackageName = mActivityInfo.getPackageName();
                    Log.d(TAG, "delelteShortcutOnPackageChange , checking packageName for shortcut :" + mPackageName);

                    try {
                        // A package context opened as the shortcut's persona user, so
                        // installed-app and launch-intent queries answer for that persona;
                        // NameNotFoundException skips just this entry.
                        PackageManager userPackageManager = (mContext.createPackageContextAsUser(
                                mContext.getPackageName(), 0, new UserHandle(mActivityInfo.getPersonaId())))
                                .getPackageManager();

                        // Scans installed apps for the stored package; if the package is installed
                        // but its launch class changed, isPresent stays false and the shortcut is
                        // treated as stale.
                        for (ApplicationInfo packageInfo : userPackageManager.getInstalledApplications(0)) {
                            if (packageInfo.packageName.equals(mPackageName)) {
                                Log.d(TAG, "package Name : " + packageInfo.packageName);
                                Intent mIntent = userPackageManager.getLaunchIntentForPackage(packageInfo.packageName);
                                if (mIntent != null && mIntent.getComponent() != null) {
                                    ComponentName mComponentName = mIntent.getComponent();
                                    Log.d(TAG, "mComponentName.getClassName() : " + mComponentName.getClassName());
                                    Log.d(TAG, "mActivityInfo.getClassName() : " + mActivityInfo.getClassName());
                                    if (mComponentName.getClassName().equals(mActivityInfo.getClassName())) {
                                        isPresent = true;
                                    }
                                    // Stops at the first matching package that has a launch
                                    // component, whether or not the class matched.
                                    break;
                                }
                            }
                        }
                        if (!isPresent) {
                            Log.d(TAG, "calling removeApplicationShortcut for packageName : "
                                    + mPackageName);
                            // Any package other than the three legacy names is simply removed and
                            // released.
                            if (!((OLD_EMAIL_PACKAGE_NAME).equals(mActivityInfo.getPackageName()))
                                    && !((CALENDAR_DEFAULT_PACKAGE_NAME).equals(mActivityInfo.getPackageName()))
                                    && !(CONTACT_DEFAULT_PACKAGE_NAME).equals(mActivityInfo.getPackageName())) {
                                {

                                    removeApplicationShortcut(mKey, mActivityInfo.getPersonaId(),
                                            mActivityInfo.getPackageName(), mActivityInfo.getClassName(),
                                            mActivityInfo.getLable());
                                    // Frees the ActivityMap slot held for this persona and
                                    // package, passing null as the third argument.
                                    mActivityMap.releaseVirtualActivity(mActivityInfo.getPersonaId(),
                                            mActivityInfo.getPackageName(), null);
                                }

                            } else {
                                // Stays null when the floating config does not name the
                                // replacement; the shortcut is then removed and released without
                                // being re-created.
                                String mNewPackageName = null;
                                if ((CALENDAR_DEFAULT_PACKAGE_NAME).equals(mActivityInfo.getPackageName())) {
                                    // Example: if the config returns
                                    // CALENDAR_FLOATING_PACKAGE_NAME, the shortcut moves there; if
                                    // the config is missing, the default comes back, the
                                    // comparison fails and mNewPackageName stays null.
                                    if (getFloatingPackageName(
                                            "SEC_FLOATING_FEATURE_CALENDAR_CONFIG_PACKAGE_NAME",
                                            (CALENDAR_DEFAULT_PACKAGE_NAME)).equals(
                                                    CALENDAR_FLOATING_PACKAGE_NAME)) {
                                        mNewPackageName = CALENDAR_FLOATING_PACKAGE_NAME;
                                    }
                                } else if ((CONTACT_DEFAULT_PACKAGE_NAME).equals(mActivityInfo.getPackageName())) {
                                    if (getFloatingPackageName(
                                            "SEC_FLOATING_FEATURE_CONTACTS_CONFIG_PACKAGE_NAME",
                                            (CONTACT_DEFAULT_PACKAGE_NAME)).equals(
                                                    CONTACT_FLOATING_PACKAGE_NAME)) {
                                        mNewPackageName = CONTACT_FLOATING_PACKAGE_NAME;
                                    }
                                } else {
                                    // Only OLD_EMAIL_PACKAGE_NAME reaches this branch, given the
                                    // check above.
                                    mNewPackageName = NEW_EMAIL_PACKAGE_NAME;
                                }

                                // Read before the removal broadcast, using the alias class name
                                // package + "." + key, so the count can be reapplied to the new
                                // shortcut.
                                int mBadgeCount = retriveBadgeCount(mAliasPackageName,
                                        mAliasPackageName + "." + mKey);

                                removeApplicationShortcut(mKey, mActivityInfo.getPersonaId(),
                                        mActivityInfo.getPackageName(), mActivityInfo.getClassName(),
                                        mActivityInfo.getLable());
                                if (mNewPackageName != null) {
                                    // Resolved through the persona's package manager; if the new
                                    // package has no launch intent, the old shortcut is gone and
                                    // nothing replaces it.
                                    Intent mIntent = userPackageManager
                                            .getLaunchIntentForPackage(mNewPackageName);
                                    if (mIntent != null) {
                                        ComponentName mComponentName = mIntent.getComponent();
                                        Log.d(TAG, "Updated Email Class Name : "
                                                + mComponentName.getClassName());
                                        // Rewrites the map entry for mKey to the new package and
                                        // class; the returned info drives the icon and the new
                                        // shortcut.
                                        mActivityInfo = mActivityMap.updateActivityInfo(
                                                mNewPackageName, mComponentName.getClassName(), mKey);
                                        Bitmap imgBitmap = getApplicationShortcutIcon(mActivityInfo);

                                        // No shortcut is created without an icon.
                                        if (imgBitmap != null) {
                                            imgBitmap = addBadgeToIcon(imgBitmap,
                                                    mActivityInfo.getPersonaId());
                                            createApplicationShortcut(mActivityInfo, mKey, imgBitmap, mBadgeCount);
                                        }
                                    }
                                } else {
                                    mActivityMap.releaseVirtualActivity(
                                            mActivityInfo.getPersonaId(), mActivityInfo.getPackageName(), null);
                                }

                            }

                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG,
                                "RCPComponent package not found in persona :"
                                        + mActivityInfo.getPersonaId());
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.d(TAG, "End of delelteShortcutOnPackageChange");
    }

    /**
     * Works in two passes over the same map: first it records badge counts and removes every
     * shortcut, then it re-creates each one with a new badged icon. Counts must be saved before
     * removal because they are looked up by the alias class that the removal affects. Keys without
     * the alias prefix always get count 0.
     */
    private void updateKnoxShortcutIcon() {

        Log.d(TAG, "start of updateKnoxShortcutIcon");
        mActivityMap = ActivityMap.getInstance(mContext);
        mActivityInfoMap = mActivityMap.getAllShortCutsActivityMap();
        if (mActivityInfoMap != null) {
            mBadgeCountMap = new HashMap<String, Integer>();
            Iterator<Map.Entry<String, ActivityMapInfo>> entryIterator = mActivityInfoMap.entrySet()
                    .iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, ActivityMapInfo> mEntry = entryIterator.next();
                String mKey = mEntry.getKey();
                ActivityMapInfo mActivityInfo = mEntry.getValue();
                if ((mActivityInfo != null) && (mKey != null)) {
                    int mBadgeCount = 0;
                    if (mKey.startsWith(mAliasActivityPrefix)) {
                        mBadgeCount = retriveBadgeCount(mAliasPackageName, mAliasPackageName + "."
                                + mKey);
                    }
                    mBadgeCountMap.put(mKey, mBadgeCount);
                    removeApplicationShortcut(mKey, mActivityInfo.getPersonaId(),
                            mActivityInfo.getPackageName(), mActivityInfo.getClassName(),
                            mActivityInfo.getLable());

                }
            }
            // Second pass; the same null checks as the first pass mean every key reached here
            // already has a mBadgeCountMap entry, so the unboxing below gets a value.
            entryIterator = mActivityInfoMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, ActivityMapInfo> mEntry = entryIterator.next();
                String mKey = mEntry.getKey();
                ActivityMapInfo mActivityInfo = mEntry.getValue();
                if ((mActivityInfo != null) && (mKey != null)) {
                    Bitmap imgBitmap = getApplicationShortcutIcon(mActivityInfo);

                    // A shortcut whose icon cannot be loaded stays removed.
                    if (imgBitmap != null) {
                        imgBitmap = addBadgeToIcon(imgBitmap, mActivityInfo.getPersonaId());
                        createApplicationShortcut(mActivityInfo, mKey, imgBitmap,
                                mBadgeCountMap.get(mKey));
                    }
                }
            }
        } else {
            Log.d(TAG, "updateKnoxShortcutIcon, ActivityMap is null");
        }

    }

    /**
     * Rebuilds the same shortcut intent that createApplicationShortcut installs, so the launcher
     * can match it. Example: key "Activity3" gives class <alias package>.Activity3 with data id 0;
     * key "17" gives <alias package>.SpecialActivity with data id 17. Keys without the prefix must
     * parse as a long, or Long.valueOf throws NumberFormatException.
     */
    private void removeApplicationShortcut(String mShortCutKey, int mUserId, String mPackageName,
            String mClassName, String mLabel) {
        Log.d(TAG, "removeApplicationShortcut, UserId : " + mUserId + " , PackageName :"
                + mPackageName + " , ClassName : " + mClassName + " , ShortCutKey :" + mShortCutKey);
        Intent removeShortcutIntent = new Intent();
        Intent shortcutIntent = new Intent();

        if (mShortCutKey.startsWith(mAliasActivityPrefix)) {
            String mAliasClassName = mAliasPackageName + "." + mShortCutKey;
            shortcutIntent.setClassName(mAliasPackageName, mAliasClassName);
            shortcutIntent.setData(ContentUris.withAppendedId(CONTENT_URI, 0));
        } else {
            Log.d(TAG, "Special activity shortcut being removed");
            shortcutIntent.setClassName(mAliasPackageName, mAliasPackageName + "."
                    + SPECIAL_ACTIVITY);
            shortcutIntent.setData(ContentUris.withAppendedId(CONTENT_URI,
                    Long.valueOf(mShortCutKey)));
        }

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        // The shortcut intent is passed through toUri and parseUri; if parsing fails, the extra is
        // left out but the broadcast is still sent.
        try {
            removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                    Intent.parseUri(shortcutIntent.toUri(0), 0));
        } catch (java.net.URISyntaxException e1) {
            e1.printStackTrace();
        }
        // Packages in the live-icon set also carry the persona user id and a "package/class"
        // component string.
        if (ActivityMap.getLIVE_ICON_PACKAGES().contains(mPackageName)) {
            removeShortcutIntent.putExtra("userid", mUserId);
            removeShortcutIntent.putExtra("liveicon_cmpname", mPackageName + "/" + mClassName);
            Log.d(TAG, "liveicon_cmpname:" + mPackageName + "/" + mClassName);
        }
        removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mLabel);
        removeShortcutIntent.setAction(ACTION_UNINSTALL_SHORTCUT);

        mContext.sendBroadcast(removeShortcutIntent);

    }

    /**
     * Mirrors removeApplicationShortcut: same alias class and data URI rules. For alias keys with
     * a positive count, also builds a badge-count broadcast naming the alias class. It is sent
     * only after the install broadcast, so the badge goes to a shortcut that has already been
     * requested.
     */
    private void createApplicationShortcut(ActivityMapInfo mActivityMapInfo, String mShortCutKey,
            Bitmap imagBitmap, int mBadgeCount) {

        Intent shortcutIntent = new Intent();
        Intent badgeShortcutIntent = new Intent();
        Intent addIntent = new Intent();
        String mPackageName = mActivityMapInfo.getPackageName();
        String mLabel = mActivityMapInfo.getLable();
        String mClassName = mActivityMapInfo.getClassName();
        int mUserID = mActivityMapInfo.getPersonaId();
        String mAliasClassName;
        Uri mData;
        Log.d(TAG, "CreateApplicationShortCut, mPackageName :" + mPackageName + " , mLabel :"
                + mLabel + " , mClassName :" + mClassName + " ,mUserID :" + mUserID
                + " ,mBadgeCount :" + mBadgeCount);
        // Non-prefixed keys use SPECIAL_ACTIVITY with the key as data id; prefixed keys use the
        // key itself as alias class with id 0.
        if (!mShortCutKey.startsWith(mAliasActivityPrefix)) {
            mAliasClassName = SPECIAL_ACTIVITY;
            mData = ContentUris.withAppendedId(CONTENT_URI, Long.valueOf(mShortCutKey));
        } else {
            mAliasClassName = mShortCutKey;
            mData = ContentUris.withAppendedId(CONTENT_URI, 0);
            if (mBadgeCount > 0) {
                badgeShortcutIntent.putExtra("badge_count", mBadgeCount);
                badgeShortcutIntent.putExtra("badge_count_package_name", mAliasPackageName);
                badgeShortcutIntent.putExtra("badge_count_class_name", mAliasPackageName + "."
                        + mAliasClassName);
                badgeShortcutIntent.setAction(ACTION_UPDATE_SHORTCUT_BADGECOUNT);
            }
        }
        // The alias class name is qualified with this package here, giving the same component that
        // removal targets.
        shortcutIntent.setClassName(mAliasPackageName, mAliasPackageName + "." + mAliasClassName);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setData(mData);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mLabel);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, imagBitmap);
        addIntent.setAction(ACTION_INSTALL_SHORTCUT);
        if (ActivityMap.getLIVE_ICON_PACKAGES().contains(mPackageName)) {
            addIntent.putExtra("userid", mUserID);
            addIntent.putExtra("liveicon_cmpname", mPackageName + "/" + mClassName);
            Log.d(TAG, "liveicon_cmpname:" + mPackageName + "/" + mClassName);
        }
        try {
            addIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                            Intent.parseUri(shortcutIntent.toUri(0), 0));
        } catch (java.net.URISyntaxException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "sending broascast to install shortcut only");

        mContext.sendBroadcast(addIntent);

        // Sent second, and only when a count was captured; a count of 0 sends no badge update.
        if (mBadgeCount > 0) {
            mContext.sendBroadcast(badgeShortcutIntent);
        }

    }

    /**
     * Queries the persona's launcher activities for the package through IPackageManager. The
     * default calendar package uses its application icon; others use the first resolved activity's
     * icon via getAppIcon. Returns null when no activity resolves, on RemoteException, or when no
     * icon drawable is found; otherwise the drawable is turned into a bitmap.
     */
    private Bitmap getApplicationShortcutIcon(ActivityMapInfo mActivityMapInfo) {
        String mPackageName = mActivityMapInfo.getPackageName();
        String mClassName = mActivityMapInfo.getClassName();
        int mUserID = mActivityMapInfo.getPersonaId();
        Log.d(TAG, "getApplicationShortcutIcon Start mPackageName : " + mPackageName
                + " ,mUserID : " + mUserID);

        ComponentName mComponentName;
        final IPackageManager iPackageManager = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));

        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory("android.intent.category.LAUNCHER");
            mComponentName = new ComponentName(mPackageName, mClassName);
            if (mComponentName == null) {
                mainIntent.setComponent(mComponentName);
                Log.d(TAG, "In getApplicationShortcutIcon(), ComponentName is null");
            } else {
                // Matching is by package, so apps.get(0) is whichever launcher activity resolves
                // first, not necessarily the stored class.
                mainIntent.setPackage(mPackageName);
                Log.d(TAG,
                        "In getApplicationShortcutIcon(), className : " + mComponentName.getClassName());
            }
            Drawable iconDrawable = null;
            List<ResolveInfo> apps = iPackageManager.queryIntentActivities(mainIntent, null, 0,
                    mUserID).getList();

            // The calendar branch uses the application info and does not need any resolved
            // activity.
            if ((mPackageName).equals(CALENDAR_DEFAULT_PACKAGE_NAME)) {
                ApplicationInfo appInfo = iPackageManager.getApplicationInfo(mPackageName,
                        PackageManager.GET_META_DATA, mUserID);
                if (appInfo != null) {
                    iconDrawable = appInfo.loadIcon(mPackageManager);
                }

            } else {
                if (!apps.isEmpty() && apps.get(0) != null) {
                    iconDrawable = getAppIcon(apps.get(0), mUserID);
                } else {
                    return null;
                }
            }
            if (!apps.isEmpty()) {
                apps.get(0).loadLabel(mPackageManager).toString();
            }
            Bitmap imgBitmap = null;
            if (iconDrawable != null) {
                // A BitmapDrawable yields its own bitmap; other drawables are drawn at their
                // intrinsic size onto ARGB_8888, which throws if either size is not positive.
                if (iconDrawable instanceof BitmapDrawable) {
                    imgBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                } else {
                    imgBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
                            iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(imgBitmap);
                    iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconDrawable.draw(canvas);

                }
            }
            return imgBitmap;

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    private Drawable getAppIcon(ResolveInfo mResolverInfo, int mUserID) {
        Drawable originalIcon = null;
        // Resource id of the resolved activity's icon, used for the density-specific load below.
        int iconRes = mResolverInfo.getIconResource();

        // Below Knox 2.5 the icon is loaded at a density picked by getIconDensityDpi to match the knox
        // icon size. From 2.5 on, and whenever that load fails, the activity's default icon is
        // used.
        boolean isKnoxVersionUnderV25 =
                PersonaManager.getKnoxContainerVersion().compareTo(
                        PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0) < 0;

        if (isKnoxVersionUnderV25) {
            try {
                Resources resources = mPackageManager
                        .getResourcesForApplication(mResolverInfo.activityInfo.applicationInfo);
                originalIcon = resources.getDrawableForDensity(iconRes, RCPRemoteShortcutProvider.getIconDensityDpi(mContext.getResources()));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
        }

        // Fallback when the density load was skipped or failed: the activity's own icon through
        // the package manager.
        if (originalIcon == null) {
            originalIcon = mResolverInfo.activityInfo.loadIcon(mPackageManager);
        }
        /*
         * Override icon image if there is specific image related to CSC
         */
        Drawable dr = null;
        // A vendor icon override is looked up first by activity class name, then by package name,
        // and only when some icon was already found; if it exists, it replaces the loaded icon.
        if (originalIcon != null) {
            dr = VendorMembers.getCSCPackageItemIcon(mPackageManager, mResolverInfo.activityInfo.name);
            if (dr == null) {
                dr = VendorMembers.getCSCPackageItemIcon(mPackageManager, mResolverInfo.activityInfo.packageName);
            }
        }

        if (dr != null) {
            originalIcon = dr;
        }
        return originalIcon;
    }

    /**
     * Wraps the bitmap, asks UserManager for the persona user's badged version, and turns the
     * result back into a bitmap, drawing it at its intrinsic size when it is not a BitmapDrawable.
     * Returns null if no badged drawable comes back.
     */
    private Bitmap addBadgeToIcon(Bitmap imgBitmap, int mUserID) {
        Log.d(TAG, "addBadgeToIcon start");
        UserManager mUserManager = UserManager.get(mContext);
        Drawable mDrawable = new BitmapDrawable(mContext.getResources(), imgBitmap);
        mDrawable = mUserManager.getBadgedIconForUser(mDrawable, new UserHandle(mUserID));
        Bitmap iconBitmap = null;

        if (mDrawable != null) {
            if (mDrawable instanceof BitmapDrawable) {
                iconBitmap = ((BitmapDrawable) mDrawable).getBitmap();
            } else {
                iconBitmap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(),
                        mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(iconBitmap);
                mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                mDrawable.draw(canvas);

            }
        }
        Log.d(TAG, "addBadgeToIcon end");
        return iconBitmap;
    }

    /**
     * Reads the badgecount of the first provider row whose package and class match the alias
     * names. It yields 0 when the cursor is null or empty, or when any exception occurs, including
     * a missing column, because the return in finally always runs and the cursor is closed first.
     */
    private int retriveBadgeCount(String mAliasPackageName, String mAliasClassName) {
        Log.d(TAG, "retriveBadgeCount,mAliasPackageName :" + mAliasPackageName
                + " , mAliasClassName : " + mAliasClassName);
        int mBadgeCount = 0;
        Cursor mCursor = null;
        try {
            mCursor = mContext.getContentResolver().query(
                    Uri.parse("content://com.sec.badge/apps"),
                    new String[] {
                        "badgecount"
                    }, "package = ? AND class = ?",
                    new String[] {
                            mAliasPackageName, mAliasClassName
                    }, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                mBadgeCount = mCursor.getInt(mCursor.getColumnIndex("badgecount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "retriveBadgeCount , BadgeCount :" + mBadgeCount);
            if (mCursor != null) {
                mCursor.close();
            }
            return mBadgeCount;
        }
    }

    /**
     * commit writes synchronously, so the value is stored before onReceive returns.
     */
    private void setKnoxIconPreference(int mValue) {
        Log.d(TAG, "setKnoxIconPreference value :" + mValue);
        SharedPreferences mPreferences = mContext.getSharedPreferences("knoxIconPreference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putInt("knoxicon", mValue);
        mEditor.commit();
    }

    /**
     * 0 means no value was ever written, which onReceive treats as the first-run case.
     */
    private int getKnoxIconPreference() {
        SharedPreferences mPreferences = mContext.getSharedPreferences("knoxIconPreference",
                Context.MODE_PRIVATE);
        return mPreferences.getInt("knoxicon", 0);

    }

    /**
     * Returns the floating feature config value for the key, or the default when FloatingFeature
     * throws NullPointerException. Callers compare the result with a replacement name, so getting
     * the default back means no replacement.
     */
    private String getFloatingPackageName(String mFloatingConst, String mDefaultPackageName) {
        String mPackageName = mDefaultPackageName;
        try {
            mPackageName = FloatingFeature.getInstance().getString(mFloatingConst, mDefaultPackageName);
        } catch (NullPointerException e) {
            Log.i(TAG, "No FloatingFeature");
        }
        return mPackageName;
    }
}
