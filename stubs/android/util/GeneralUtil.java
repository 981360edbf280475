package android.util;

/** Stand-in for the device framework's GeneralUtil: this host is a phone unless a run says so. */
public class GeneralUtil {
    public static boolean tablet = false;

    public static boolean isTablet() {
        return tablet;
    }
}
