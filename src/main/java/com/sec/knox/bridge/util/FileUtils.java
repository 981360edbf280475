/*
 * Static helpers that sum sizes of listed file paths, refuse names with an apk extension, and map
 * error codes.
 */
package com.sec.knox.bridge.util;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {
    public static int mCurrentPersona = 0;
    /**
     * Logs the input and returns -1 for every code.
     */
    public static int getErrorCodeMatch(int errCode){
        int code = -1;
        //@TODO: Error code should be mapped
        Log.d("FileUtils", " getErrorCodeMatch errCode  : " + errCode);

        Log.d("FileUtils", " getErrorCodeMatch code : " + code);
        return code;
    }
    /**
     * Sums File.length of each non-directory path; a missing path adds 0, so a 10-byte file plus a
     * directory gives 10.
     */
    public static long getTotalFileSize(ArrayList<String> srcPaths) {
        long totalSize = 0l;

        for (int i = 0; i < srcPaths.size(); i++) {
            String srcPath = srcPaths.get(i);
            File srcFile = new File(srcPath);
            if (!srcFile.isDirectory()) {
                totalSize += srcFile.length();
            }
        }
        return totalSize;
    }
    public static boolean isAllowedFileName(String dstFileName) {
        boolean isAllowed = true;
        // Only the text after the last dot counts, lowercased: "a.apk.txt" passes, "b.APK" fails,
        // a dotless name passes.
        int dotPos = dstFileName.lastIndexOf(".");
        if (dotPos != -1) {
            String fileExtName = dstFileName.substring(dotPos + 1, dstFileName.length()).toLowerCase();
            if ("apk".equals(fileExtName)) {
                isAllowed = false;
               Log.d("FileUtils", " Not Allowed fileExtName   : " + fileExtName);
            }
            else
                Log.d("FileUtils", " Allowed fileExtName   : " + fileExtName);
        }
    return isAllowed;
    }
}
