/*
 * Runs the cloud archive operations asynchronously. Each public method hands its work to a shared
 * thread pool, where the ArchiveManager validates the request and does the network I/O. Every
 * outcome is posted back to the main thread, and a null listener simply drops that outcome. init
 * must succeed before the other calls work, and a successful init also registers the optional
 * user-change listener.
 */
package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ErrorInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.TextTriple;
import cn.m4399.operate.UserChangeNotifier;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiCloudArchive {
    /**
     * Static, so every instance shares one worker pool; a cached pool adds threads as needed, so
     * concurrent requests do not queue behind each other.
     */
    private final static ExecutorService e = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener callback posted by this class runs on the main
     * thread.
     */
    private final static Handler h = new Handler(Looper.getMainLooper());

    private final ArchiveManager m = new ArchiveManager();

    private void onFailure(final @Nullable OnFailureListener f, final int code,
            final @Nullable String message) {
        if (f != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // String concatenation turns a null message into the text "null", so the
                    // listener always receives a non-null string.
                    f.onFailure(code, "" + message);
                }
            });
        }
    }

    private void onError(final @Nullable OnFailureListener f, final @NonNull Exception e) {
        if (null != f) {
            // 3 for service errors, 5 for everything else
            onFailure(f, e instanceof ArchiveException ? 3 : 5, e.getMessage());
        }
    }

    private <T> void onSuccess(final @Nullable OnSuccessHaveDataListener<T> s,
            final @NonNull T data) {
        if (s == null) {
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                s.onSuccess(data);
            }
        });
    }

    private void onSuccess(final @Nullable OnSuccessNoDataListener s) {
        if (s == null) {
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                s.onSuccess();
            }
        });
    }

    private void onUserChanged(final @Nullable OnUserChangedListener l) {
        if (l == null) {
            return;
        }
        final UserChangeNotifier.UserCallback uc = new UserChangeNotifier.UserCallback() {
            @Override
            public void onUserChanged(@NonNull UserModel user) {
                l.onUserChanged();
            }
        };

        // Reached only from a successful init, and the manager refuses a second init, so one
        // instance registers at most one observer this way.
        UserChangeNotifier.observeUser(uc);
    }

    /**
     * The manager's init and login checks throw on the worker thread, so failures of either kind
     * reach f rather than the caller.
     */
    public void getArchive(@NonNull final TextTriple user, final int index,
            @Nullable final OnSuccessHaveDataListener<ErrorInfo> s,
            @Nullable final OnFailureListener f) {
        e.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(s, m.fetchArchive(user, index));
                } catch (Exception e) {
                    Logger.errorObject(e);
                    onError(f, e);
                }
            }
        });
    }

    public void listArchives(@NonNull final TextTriple user,
            @Nullable final OnSuccessHaveDataListener<List<ErrorInfo>> s,
            @Nullable final OnFailureListener f) {
        e.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(s, m.listArchives(user));
                } catch (Exception e) {
                    Logger.errorObject(e);
                    onError(f, e);
                }
            }
        });
    }

    /**
     * Success is posted only after the upload returns without throwing; the manager checks title
     * and data first, so an invalid archive is reported through f.
     */
    public void saveArchive(@NonNull final TextTriple user, @NonNull final ErrorInfo archive,
            @Nullable final OnSuccessNoDataListener s, @Nullable final OnFailureListener f) {
        e.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    m.saveArchive(user, archive);
                    onSuccess(s);
                } catch (Exception e) {
                    Logger.errorObject(e);
                    onError(f, e);
                }
            }
        });
    }

    public void init(@NonNull final String publicKey, @Nullable final OnSuccessNoDataListener s,
            @Nullable final OnFailureListener f, @Nullable final OnUserChangedListener l) {
        e.submit(new Runnable() {
            @Override
            public void run() {
                // A throwing m.init skips both the success callback and the observer registration,
                // and success is posted before the observer is registered.
                try {
                    m.init(publicKey);
                    onSuccess(s);
                    onUserChanged(l);
                } catch (Exception e) {
                    Logger.debug("cloud archive init failed");
                    Logger.errorObject(e);
                    onError(f, e);
                }
            }
        });
    }

    /**
     * Reads the manager's flag, so it becomes true only after the background init completes, not
     * when init is called.
     */
    public boolean isInited() {
        return m.isInited();
    }

    @Keep
    public interface OnSuccessNoDataListener {

        void onSuccess();
    }

    @Keep
    public interface OnSuccessHaveDataListener<T> {

        void onSuccess(@NonNull T result);
    }

    @Keep
    public interface OnFailureListener extends OperateCode {

        void onFailure(int code, @NonNull String message);
    }

    @Keep
    public interface OnUserChangedListener {

        void onUserChanged();
    }
}
