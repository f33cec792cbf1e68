/*
 * An insertion-ordered map with a chainable put, typed lookups that fall back to a default, and
 * two text forms whose entry order follows insertion.
 */
package cn.m4399.operate.result;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Params<K, V> extends LinkedHashMap<K, V> {

    public Params<K, V> with(K k, V v) {
        put(k, v);
        return this;
    }

    /**
     * Values of other types, such as an Integer, are not converted; the default is returned
     * instead.
     */
    public String getString(K key, String defaultValue) {
        V v = get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /**
     * format[0] is a String.format pattern that takes the key and then the value. It falls back to
     * the default when it is missing or empty. format[1] is the separator. For example, {a=1, b=2}
     * with no arguments gives 'a'='1', 'b'='2'.
     */
    public String joinEntries(String... format) {
        StringBuilder builder = new StringBuilder();
        String f = format.length >= 1 && !TextUtils.isEmpty(format[0]) ? format[0] : "'%s'='%s'";
        String separate = format.length >= 2 ? format[1] : ", ";
        for (Map.Entry<K, V> en : entrySet()) {
            String entry = String.format(f, en.getKey(), en.getValue());
            if (builder.length() != 0) {
                builder.append(separate);
            }
            builder.append(entry);
        }
        return builder.toString();
    }

    public V getOrElse(K key, V defaultValue) {
        V v = get(key);
        return v != null ? v : defaultValue;
    }

    /**
     * Entries with a null key or value are skipped, and keys are written as their String.valueOf
     * text. On a JSONException the stack trace is printed and whatever the stringer holds is
     * returned.
     */
    public String toJson() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            for (Map.Entry<K, V> en : entrySet()) {
                if (en.getKey() == null || en.getValue() == null) {
                    continue;
                }
                stringer.key(String.valueOf(en.getKey())).value(en.getValue());
            }
            stringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringer.toString();
    }

    /**
     * A missing or non-JSONObject value yields a new empty object, which is not stored in the map.
     */
    public JSONObject getJsonObject(K k) {
        V v = get(k);
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    }
}
