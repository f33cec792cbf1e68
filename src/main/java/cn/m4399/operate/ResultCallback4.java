/*
 * Generic callback whose onResult receives a Result annotated as non-null.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Result;

public interface ResultCallback4<T> {
    void onResult(@androidx.annotation.NonNull Result<T> result);
}
