/*
 * Single-method callback that receives a boolean checked state when notified.
 */
package cn.m4399.operate;

public interface AgreementListener {
    void onAgreementChanged(boolean checkValue);
}
