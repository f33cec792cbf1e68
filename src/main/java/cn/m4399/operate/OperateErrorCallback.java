/*
 * Callback that receives an error type and an optional message; it also inherits the members of
 * OperateCode.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

import cn.m4399.operate.provider.OperateCode;

public interface OperateErrorCallback extends OperateCode {
    void onError(int type, @Nullable String errorMessage);
}
