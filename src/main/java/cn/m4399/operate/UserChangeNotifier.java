/*
 * Delivers account changes to a UserCallback on the main thread. observeUser subscribes an
 * observer to SdkCore's account updates and, if the SDK is already initialized, pushes the current
 * user at once. Both paths go through dispatchUser, which posts only when the uid differs from the
 * last one seen.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class UserChangeNotifier {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final UserCallback callback;
    /**
     * Starts as "", so a user whose uid is "" is not delivered until another uid has been seen;
     * getAndSet keeps the compare and update atomic across threads.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");

    private UserChangeNotifier(@NonNull UserCallback callback) {
        this.callback = callback;
    }

    private void subscribe() {
        SdkCore.getInstance().addAccountObserver(new Observer() {
            @Override
            public void update(Observable observable, final Object data) {
                if (data instanceof UserModel) {
                    UserModel user = (UserModel) data;
                    dispatchUser(user);
                }
            }
        });
        if (OperateSdk4.getInstance().isInitialized()) {
            dispatchUser(SdkCore.getInstance().getUser());
        }
    }

    public static void observeUser(@NonNull UserCallback callback) {
        // Each call creates a separate notifier with its own last uid, so two observers dedupe
        // independently.
        new UserChangeNotifier(callback).subscribe();
    }

    private void dispatchUser(@NonNull final UserModel user) {
        final String uid = user.uid;
        // Only notify on the main thread when the uid differs from the last one seen.
        if (!TextUtils.equals(uid, lastUid.getAndSet(uid))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onUserChanged(user);
                }
            });
        }
    }

    public interface UserCallback {
        void onUserChanged(@NonNull UserModel user);
    }
}
