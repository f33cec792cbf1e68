/*
 * Immutable error record holding a code, a message, an optional detail and a time in whole seconds
 * since the epoch. create stamps the current time and drops the milliseconds, so 1234567 ms
 * becomes 1234.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ErrorInfo {
    public final int code;
    public final String message;
    public final int time;
    public final String detail;

    public ErrorInfo(int code, @NonNull String message, int time, @Nullable String detail) {
        this.code = code;
        this.message = message;
        this.time = time;
        this.detail = detail;
    }

    @NonNull
    public static ErrorInfo create(int code, @NonNull String message, @NonNull String detail) {
        return new ErrorInfo(code, message, (int) (System.currentTimeMillis() / 1000), detail);
    }
}
