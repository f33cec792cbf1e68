/*
 * Wraps SharedPreferences so that every key, and every string value, is passed through DesCipher
 * before it is stored. String values are decrypted again when read, while numbers, booleans and
 * string sets are stored as they are. getDefault and openNamed each build a fresh instance over a
 * private preferences file. The static read and write shortcuts act on the default file, named
 * after the SDK with a "_pref" suffix. The put/remove/clear methods queue changes on one lazily
 * created editor, and these changes take effect only when apply2 is called on the same instance.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

public class PreferenceHelper {
    private SharedPreferences prefs;
    /**
     * Created on first edit and reused, so chained put calls on one instance are applied together.
     */
    private SharedPreferences.Editor editor;

    private PreferenceHelper() {
        // Do nothing.
    }

    public static void removeKey(String key) {
        getDefault().remove2(key).apply2();
    }

    public static float readFloat(String key, float defValue) {
        return getDefault().getFloat(key, defValue);
    }

    public static int readInt(String key, int defValue) {
        return getDefault().getInt(key, defValue);
    }

    private SharedPreferences.Editor getEditor() {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }

        return this.editor;
    }

    static String decodeString(String data) {
        return DesCipher.decryptHex(data);
    }

    public static String readString(String key, String defValue) {
        return getDefault().getString(key, defValue);
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return getDefault().getBoolean(key, defValue);
    }

    /**
     * A new instance is made on every call, so each static write uses its own editor and applies
     * at once.
     */
    public static PreferenceHelper getDefault() {
        // 默认的创建方式，用文件名标识出默认的存储空间
        final PreferenceHelper def = new PreferenceHelper();
        String prefName = OperateSdk2.getOptions().sdkName + "_pref";
        def.prefs = OperateSdk2.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        return def;
    }

    static String encode(String value) {
        return DesCipher.encrypt(value);
    }

    public static void writeFloat(String key, float value) {
        getDefault().putFloat2(key, value).apply2();
    }

    public static void writeInt(String key, int value) {
        getDefault().putInt2(key, value).apply2();
    }

    public static void writeString(String key, String value) {
        getDefault().putString2(key, value).apply2();
    }

    public static void writeBoolean(String key, boolean value) {
        getDefault().putBoolean2(key, value).apply2();
    }

    /**
     * Opens a separate private preferences file. It still applies the same key and string
     * encryption as the default file.
     */
    public static PreferenceHelper openNamed(@NonNull String name) {
        PreferenceHelper prefer = new PreferenceHelper();
        prefer.prefs = OperateSdk2.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);

        return prefer;
    }

    public void apply2() {
        getEditor().apply();
    }

    public boolean contains(String key) {
        return this.prefs.contains(encode(key));
    }

    public float getFloat(String key, float defValue) {
        return this.prefs.getFloat(encode(key), defValue);
    }

    public int getInt(String key, int defValue) {
        return this.prefs.getInt(encode(key), defValue);
    }

    public long getLong(String key, long defValue) {
        return this.prefs.getLong(encode(key), defValue);
    }

    @Nullable
    public String getString(String key, @Nullable String defValue) {
        // The stored value is decrypted only when the encrypted key exists. Otherwise defValue is
        // returned unchanged, without going through the decoder.
        return this.prefs.contains(encode(key)) ?
                decodeString(this.prefs.getString(encode(key), defValue)) : defValue;
    }

    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return this.prefs.getStringSet(encode(key), defValues);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(encode(key), defValue);
    }

    public PreferenceHelper clear2() {
        getEditor().clear();
        return this;
    }

    public PreferenceHelper remove2(String key) {
        getEditor().remove(encode(key));
        return this;
    }

    public PreferenceHelper putFloat2(String key, float value) {
        getEditor().putFloat(encode(key), value);
        return this;
    }

    public PreferenceHelper putInt2(String key, int value) {
        getEditor().putInt(encode(key), value);
        return this;
    }

    public PreferenceHelper putLong2(String key, long value) {
        getEditor().putLong(encode(key), value);
        return this;
    }

    /**
     * A null value is silently skipped. It does not remove an existing entry, so use remove2 for
     * that.
     */
    public PreferenceHelper putString2(String key, @Nullable String value) {
        if (value != null) {
            getEditor().putString(encode(key), encode(value));
        }

        return this;
    }

    /**
     * Only the key is encrypted here. The set's strings are stored as they are and read back
     * unchanged by getStringSet.
     */
    public PreferenceHelper putStringSet2(String key, @Nullable Set<String> values) {
        if (values != null) {
            getEditor().putStringSet(encode(key), values);
        }

        return this;
    }

    public PreferenceHelper putBoolean2(String key, boolean value) {
        getEditor().putBoolean(encode(key), value);
        return this;
    }
}
