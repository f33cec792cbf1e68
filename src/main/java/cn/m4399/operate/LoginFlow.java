/*
 * Builds a login task whose response chain holds a network-error dialog followed by the caller's
 * callback; the dialog's retry action reloads the same data source.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.dialog.failure.NetworkErrorDialog;
import cn.m4399.operate.result.Result;

/**
 * Chains a presenter that can reload the data and a callback that receives the result.
 *
 * @param <T> The type of the loaded data.
 */
public class LoginFlow<T> extends ActivityTask2<T> {

    private final ResponseCallback<T> listener;

    public LoginFlow(@NonNull Activity activity, @NonNull DataSource<T> dataSrc,
            @NonNull ResponseCallback<T> listener) {
        super(activity, dataSrc);
        this.listener = listener;
    }

    @Override
    @NonNull
    protected ChainDispatcher<T> createHandler() {
        // The presenter is added before the callback, so the error dialog precedes the caller's
        // listener in the chain.
        return new ChainDispatcher.Builder<T>().add(createPresenter()).add(createCallback()).build();
    }

    @NonNull
    protected ResponseHandler<T> createCallback() {
        return new ResponseCallbackAdapter<>(new ResponseCallback<T>() {
            @Override
            public void onResult(@NonNull Result<T> result) {
                listener.onResult(result);
            }
        });
    }

    @NonNull
    protected ResponseHandler<T> createPresenter() {
        return new NetworkErrorDialog<>(activity, new Action() {
            @Override
            public void run() {
                // Retry calls the inherited load() again with the same data source and listener.
                load();
            }
        });
    }
}
