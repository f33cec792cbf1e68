/*
 * Static helpers for integer counters in a private SharedPreferences file, used by AntiController
 * for a per-day marker key and per-uid counts. When the app context is unavailable each method
 * quietly does nothing and getCount returns 0, the same value as a missing key.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateSdk2;

final class AntiStore {
    private static final String PREF_ANTI_MODULE = "sdk_anti_module";

    static int getCount(String key) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return 0;
        }
        return pref.getInt(key, 0);
    }

    static void setCount(String key, int value) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        pref.edit().putInt(key, value).apply();
    }

    static void addCount(String key, int addition) {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        // A missing key counts as 0, so the first add stores the addition itself.
        int preValue = pref.getInt(key, 0);
        preValue += addition;
        pref.edit().putInt(key, preValue).apply();
    }

    static void clearAll() {
        SharedPreferences pref = getPrefs();
        if (pref == null) {
            return;
        }
        pref.edit().clear().apply();
    }

    private static SharedPreferences getPrefs() {
        Context context = OperateSdk2.getAppContext();
        if (context == null) {
            return null;
        }
        return context
                .getSharedPreferences(PREF_ANTI_MODULE, Context.MODE_PRIVATE);
    }
}
