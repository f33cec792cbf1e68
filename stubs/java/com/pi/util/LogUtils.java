// Stand-in of the pi plug-in host: the host's log, joining its arguments.
package com.pi.util;

import android.util.Log;

import java.util.Arrays;

public final class LogUtils {
    private static final String TAG = "pi";

    public static void d(Object... contents) {
        Log.d(TAG, text(contents));
    }

    public static void i(Object... contents) {
        Log.i(TAG, text(contents));
    }

    public static void w(Object... contents) {
        Log.w(TAG, text(contents));
    }

    public static void e(Object... contents) {
        Log.e(TAG, text(contents));
    }

    private static String text(Object[] contents) {
        return contents.length == 1 ? String.valueOf(contents[0]) : Arrays.toString(contents);
    }
}
