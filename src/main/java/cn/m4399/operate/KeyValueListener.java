/*
 * Delivers a single key and value pair back to the caller.
 */
package cn.m4399.operate;

public interface KeyValueListener {
    void onResult2(String key, String value);
}
