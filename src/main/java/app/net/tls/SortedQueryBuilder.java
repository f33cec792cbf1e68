/*
 * Turns a JSON object into a "key=value" string with keys in ascending order. toSortedQuery parses
 * and re-serializes the input, gets a TreeMap of string values from toSortedMap, then joins the
 * entries with the given delimiter.
 */
package app.net.tls;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 对参数无序集合排序并转换成string
 */
public final class SortedQueryBuilder {
    /**
     * 将请求参数转换为排序的字符串
     */
    public static String toSortedQuery(String jsonString, String delimiter) {
        // Keys are joined in ascending string order, e.g. {"b":"2","a":"1"} with "&" gives
        // "a=1&b=2". Any failure is thrown as an IllegalArgumentException.
        StringBuffer buffer = new StringBuffer();

        try {
            JSONObject json = new JSONObject(jsonString);
            // If toSortedMap fails it returns null, and the entrySet call below then throws; the
            // catch turns that into IllegalArgumentException.
            TreeMap<?, ?> map = toSortedMap(json.toString());
            boolean firstEntry = true;

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // The delimiter goes before every entry except the first, so there is no leading
                // or trailing delimiter.
                buffer.append(firstEntry ? "" : delimiter);
                buffer.append((String) entry.getKey());
                buffer.append("=");
                Object value = entry.getValue() == null ? "" : entry.getValue();

                buffer.append(value);
                firstEntry = false;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        return buffer.toString();
    }


    private static TreeMap<?, ?> toSortedMap(String jsonString) {
        TreeMap<String, String> map = null;

        try {
            JSONObject json = new JSONObject(jsonString);
            map = new TreeMap();

            String key;

            // The update clause stores each key after the body reads it; getString coerces
            // non-string values to text, so {"n":1} stores "1".
            for (Iterator<String> it = json.keys(); it.hasNext(); map.put(key, json.getString(key))) {
                key = it.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }
}
