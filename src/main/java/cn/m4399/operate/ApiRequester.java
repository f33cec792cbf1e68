package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.dialog.failure.FailureDialog;

/**
 * Runs a request through the LoginFlow chain. With request, a network error shows the retry dialog
 * and every other result reaches the callback. With requestOnce, any failure shows the retry dialog
 * and only the successful result reaches the callback, once.
 */
public class ApiRequester<T> extends LoginFlow<T> {

    ApiRequester(@NonNull Activity activity, @NonNull DataSource<T> action,
            @NonNull ResponseCallback<T> callback) {
        super(activity, action, callback);
    }

    public static <T> ApiRequester<T> request(@NonNull Activity activity,
            @NonNull DataSource<T> action, @NonNull ResponseCallback<T> callback) {
        return new ApiRequester<>(activity, action, callback);
    }

    public static <T> ApiRequester<T> requestOnce(@NonNull Activity activity,
            @NonNull DataSource<T> action, @NonNull ResponseCallback<T> callback) {
        return new ApiRequester<T>(activity, action, callback) {
            @Override
            @NonNull
            protected ResponseHandler<T> createPresenter() {
                return new FailureDialog<>(this.activity, new Action() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        };
    }

    public void execute() {
        load();
    }
}
