/*
 * Receives a named boolean status whenever it changes.
 */
package cn.m4399.operate;

/**
 * 状态值回调
 */
public interface StatusCallback {
    void onStatusChanged(String key, boolean value);
}
