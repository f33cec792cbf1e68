package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Recognises an activation code (CDK) in pasted text: one run of letters and digits.
 */
public class CdkActivator {
    public static boolean isValidCdk(String text) {
        return !TextUtils.isEmpty(text) && text.trim().matches("[0-9A-Za-z]+");
    }
}
