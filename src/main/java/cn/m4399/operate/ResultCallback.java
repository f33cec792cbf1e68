/*
 * Receives a status code, with an optional message and optional data.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

public interface ResultCallback<T> {
    void onResult(int code, @Nullable String message, @Nullable T data);
}
