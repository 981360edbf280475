package android.os;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.storage.StorageVolume;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the members the device framework adds to Android's own classes; the app calls
 * them here with the object they belong to.
 */
public final class VendorMembers {
    /** CSC icons by activity or package name; none unless a run puts one. */
    public static final Map<String, Drawable> cscIcons = new HashMap<String, Drawable>();

    /** PackageManager.getCSCPackageItemIcon */
    public static Drawable getCSCPackageItemIcon(PackageManager pm, String name) {
        return cscIcons.get(name);
    }

    /** PackageManager.shouldPackIntoIconTray: this host draws no icon trays. */
    public static boolean shouldPackIntoIconTray(PackageManager pm, String packageName) {
        return false;
    }

    /** PackageManager.getDrawableForIconTray */
    public static Drawable getDrawableForIconTray(PackageManager pm, Drawable icon, int mode) {
        return icon;
    }

    /** StorageVolume.getSubSystem: a removable volume is an SD card. */
    public static String getSubSystem(StorageVolume volume) {
        return volume.isRemovable() ? "sd" : null;
    }
}
