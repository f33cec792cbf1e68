/*
 * Base callback with empty hooks for start, progress and the final result, so subclasses override
 * only the ones they need.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Result;

/**
 * 通用的异步返回结果收集类
 */
public class ResultCallback5<R> {
    public void onStart() {
    }

    public void onResult(Result<R> result) {
    }

    public void onProgress(long... progress) {
    }
}
