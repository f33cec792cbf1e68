/*
 * Callback interface given the SDK instance, a profile request and a handler.
 */
package cn.m4399.operate;

public interface ProfileCallback {
    void onProfile(OperateSdk4 sdk, ProfileRequest intent, ProfileHandler handler);
}
