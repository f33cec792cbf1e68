/*
 * Callback that receives a payment outcome flag and a message.
 */
package cn.m4399.operate;

public interface PayResultListener {
    void onResult(boolean success, String msg);
}
