/*
 * Wraps a ResultCallback<Void> as a ResponseCallback, turning each Result into an int code, its
 * message and a null payload.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Result;

class CallbackFactory {

    static <T> ResponseCallback<T> create(final ResultCallback<Void> callback) {
        return new ResponseCallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                // Only success with code 200 becomes 0; anything else passes its own code through,
                // so a success with 201 reports 201.
                int code = result.isSuccess() && result.getCode() == 200 ? 0 : result.getCode();
                callback.onResult(code, result.getMessage(), null);
            }
        };
    }
}
