/*
 * Immutable holder pairing a result code with an access code, which may be null, and its expiry
 * time.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

public class AccessCodeInfo {
    public final int code;
    public final long expiredTime;
    public final String accessCode;


    public AccessCodeInfo(int code, long expiredTime, @Nullable String accessCode) {
        this.code = code;
        this.expiredTime = expiredTime;
        this.accessCode = accessCode;
    }
}
