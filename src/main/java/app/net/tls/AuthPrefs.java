/*
 * Stores and reads string and long values in a private SharedPreferences file named
 * "cuAuthCacheName", which each call opens again. Every method catches any exception, logs its
 * message through ErrorLog and returns a default instead: an empty string, 0, or false. Writes use
 * the blocking commit() rather than apply(), which is why the ApplySharedPref lint warning is
 * suppressed.
 */
package app.net.tls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("ApplySharedPref")
public final class AuthPrefs {

    /**
     * Returns "" both when the key is absent and when reading fails, so callers cannot tell a
     * missing key from a stored empty string.
     */
    public static String getAuthString(final Context con, final String key) {
        String groupKey = "";
        try {
            final SharedPreferences preferences = con.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
            groupKey = preferences.getString(key, "");

        } catch (final Exception e) {
            ErrorLog.log(e.getMessage());
            return groupKey;
        }
        return groupKey;
    }

    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException; it is caught
     * and logged, and nothing is stored.
     */
    public static void saveLong(final Context con, final String key, final Long value) {
        try {
            final SharedPreferences preferences = con.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.commit();

        } catch (final Exception e) {
            ErrorLog.log(e.getMessage());
        }
    }

    public static boolean saveString(final Context con, final String key, final String value) {
        try {
            final SharedPreferences preferences = con.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // Reports commit()'s own result: true only once the value has been written to storage.
            return editor.commit();
        } catch (final Exception e) {
            ErrorLog.log(e.getMessage());
            return false;
        }
    }

    /**
     * Gives 0 for an absent key, a failed read or a stored 0 alike.
     */
    public static Long getLong(final Context con, final String key) {
        long result = 0L;
        try {
            final SharedPreferences preferences = con.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
            result = preferences.getLong(key, 0L);
        } catch (final Exception e) {
            ErrorLog.log(e.getMessage());
        }
        return result;
    }
}
