/*
 * Callback that receives an OperateResult together with a Context.
 */
package cn.m4399.operate;

import android.content.Context;

public interface OperateCallback {
    void onComplete(Context context, OperateResult operateResult);
}
