/*
 * Holds a name and func pair from JSON; parse fills this instance and returns it, missing keys
 * become empty strings, and null input returns a fresh, unfilled instance.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NamedFunction {
    private String func;
    private String name;

    NamedFunction parse(JSONObject data) {
        if (data == null) {
            return new NamedFunction();
        }
        this.name = data.optString("name", "");
        this.func = data.optString("func", "");
        return this;
    }

    public String getFunc() {
        return this.func;
    }

    public String getName() {
        return this.name;
    }
}
