// Stand-in of the pi plug-in host: the host's shared preferences.
package com.pi.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {
    private static SharedPreferences prefs() {
        return AppUtil.getApp().getSharedPreferences("pi_sp", Context.MODE_PRIVATE);
    }

    public static String getParam(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setParam(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
