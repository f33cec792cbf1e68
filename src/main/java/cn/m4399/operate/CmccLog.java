/*
 * Static wrappers over android.util.Log that write only while a shared debug flag is on. setDebug
 * changes the flag for every later call, and each tag gets a fixed "CMCC-SDK:" prefix.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * The logger of CMCC onekey sdk.
 */
public class CmccLog {
    private static final CmccLog INSTANCE = new CmccLog();
    private static boolean debugEnabled = false;

    public static void error(String TAG, String output) {
        if (debugEnabled) {
            // Concatenating with an empty string turns a null output into the text "null" instead
            // of passing null to Log.
            Log.e("CMCC-SDK:" + TAG, "" + output);
        }
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void debug(String TAG, String output) {
        if (debugEnabled) {
            Log.d("CMCC-SDK:" + TAG, "" + output);
        }
    }
}
