/*
 * Callback contract receiving an event code, a message and a CheckItem.
 */
package cn.m4399.operate;

public interface OnEventListener {

    void onEvent(long code, String message, CheckItem exp);
}
