// Stand-in of the pi plug-in host: JSON to object with Gson, null when the text doesn't parse.
package com.pi.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class JsonUtils {
    public static <T> T jsonToObj(String json, TypeToken<T> type) {
        try {
            return new Gson().fromJson(json, type.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
