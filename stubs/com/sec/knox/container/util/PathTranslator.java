package com.sec.knox.container.util;

/**
 * Stand-in for the device framework's PathTranslator: gives a path of one user's storage
 * (".../storage/emulated/<user>/...") as the same place in another user's storage.
 */
public class PathTranslator {
    public static String getRealPath(String path, int userId) {
        return path.replaceFirst("/storage/emulated/\\d+(/|$)", "/storage/emulated/" + userId + "$1");
    }
}
