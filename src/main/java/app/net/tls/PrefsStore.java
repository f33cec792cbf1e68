/*
 * Reads and writes strings in the private "cu_auth" preferences file, printing and swallowing any
 * exception.
 */
package app.net.tls;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * pref缓存仓库
 */
public final class PrefsStore {

    public static String readPref(Context context, String key) {
        try {
            // A missing key and any failure both give "", so callers cannot tell them apart.
            return context.getSharedPreferences("cu_auth", Context.MODE_PRIVATE).getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writePref(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("cu_auth", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // commit writes synchronously before returning.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
