/*
 * Collects string key-value pairs through chainable put calls; getParams returns the live backing
 * map, so later puts show through it.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {
    private final Map<String, String> params = new HashMap<>();

    public ParamMap put(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public ParamMap putAll(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public Map<String, String> getParams() {
        return this.params;
    }
}
