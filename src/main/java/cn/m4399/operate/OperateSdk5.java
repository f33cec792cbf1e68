/*
 * Singleton facade that starts the account center once, then gates web pages, game box launch and
 * event reporting on a finished flag. init uses the initialized flag so that only its first call
 * runs. It registers the config and opens the account center, whose onLoginUser callback sets
 * finished when the launch config's dujia switch is on and then calls onInitFinished. The UI
 * methods post to the activity's UI thread and do nothing until finished is set. The readiness
 * checks combine finished with the state of the matching manager.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.ConfigModel.DuJiaConfig;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;

public class OperateSdk5 {

    /**
     * initialized turns true on the first init call; finished turns true only after a login with
     * the dujia switch on, and neither is reset here.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean finished = new AtomicBoolean(false);

    @NonNull
    public static OperateSdk5 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static class InstanceHolder {
        private static final OperateSdk5 INSTANCE = new OperateSdk5();
    }

    /**
     * @param activity The activity
     */
    public void onResume(@NonNull final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Releases the activity from OperateSdk4 only once finished is set; before then,
                // resuming does nothing.
                if (OperateSdk5.finished.get()) {
                    OperateSdk4.getInstance().releaseActivity(activity);
                }
            }
        });
    }

    private boolean isAgreementEnabled() {
        // Reads the dujia switch from the launch config; a missing config or a missing dujia
        // section counts as off.
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        if (launchInfo != null) {
            DuJiaConfig dujia = launchInfo.dujia;
            return dujia != null && dujia.switched;
        }
        return false;
    }

    public void init(@NonNull final Activity activity, @NonNull OperateConfig center,
                     @Nullable final OperateFacade4.OperateCallback callback) {
        // compareAndSet lets exactly one caller through even if several threads call init
        // together; later calls return without touching the callback.
        if (!OperateSdk5.initialized.compareAndSet(false, true)) {
            return; // It has been initialized.
        }
        OperateSdk4 operateSdk4 = OperateSdk4.getInstance();
        operateSdk4.setAccountCallback(center);
        operateSdk4.openAccountCenter(activity, new OperateSdk4.AccountListener() {
            @Override
            public void onLogin(boolean isQuickLogin) {
            }

            @Override
            public void onLoginUser(boolean isQuickLogin, UserInfo userInfo) {
                if (isAgreementEnabled()) {
                    // With the switch off, finished stays false, so the gated UI methods and
                    // checks keep doing nothing, though onInitFinished still fires.
                    OperateSdk5.finished.set(true);
                }
                if (callback != null) {
                    callback.onInitFinished();
                }
            }

            @Override
            public void onLogout(boolean isLogoutFromApp, UserInfo userInfo) {
                // Do nothing here.
            }
        });

        // Reported once per process, on the first init call, after the account center request is
        // made.
        SdkActionTracker.reportAction("APP_DID_FINISH_LAUNCHING");
    }

    /**
     * Shows the privacy dialog when enabled, otherwise reports success directly.
     *
     * @param activity   The activity context
     * @param resultCall The callback
     */
    public void showPrivacyDialog(@NonNull final Activity activity, @NonNull final ResponseCallback<Void> resultCall) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The switch is read when the runnable runs on the UI thread, not when this method
                // is called; when it is off, the callback gets success without any dialog.
                if (isAgreementEnabled()) {
                    QuickLoginLauncher.launch(activity, resultCall);
                } else {
                    resultCall.onResult(Result.SUCCESS);
                }
            }
        });
    }

    /**
     * @param activity The activity context
     * @param url      The url
     */
    public void showWebPage(@NonNull final Activity activity, @NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OperateSdk5.finished.get()) {
                    DujiaActivityManager.getInstance().openActivity(activity, url);
                }
            }
        });
    }

    /**
     * @param event    The event
     * @param msg      The message
     * @param listener The listener for the result of the event
     */
    public void recordEvent(@NonNull String event, @NonNull String msg, @Nullable OperateErrorCallback listener) {
        // Unlike recordEventIfEnabled, this passes the event on with no check of init state or of
        // the switch.
        DujiaActivityManager.getInstance().checkActivityCode(event, msg, listener);
    }

    /**
     * @return true when initialization has finished and dujia is enabled, otherwise it returns false.
     */
    public boolean isBound() {
        return OperateSdk5.finished.get() && DujiaActivityManager.getInstance().isDujiaEnabled();
    }

    public void recordEventIfEnabled(@NonNull String event, @NonNull String msg, @Nullable OperateErrorCallback listener) {
        // Forwards only when OperateFacade3 reports initialized and the dujia switch is on;
        // otherwise the listener is never called.
        if (OperateFacade3.isInited() && isAgreementEnabled()) {
            DujiaActivityManager.getInstance().checkActivityCode(event, msg, listener);
        }
    }

    public boolean isOuBound() {
        return OperateSdk5.finished.get() && OuManager.getInstance().isBound();
    }

    public void dismiss(@NonNull final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OperateSdk5.finished.get()) {
                    // Launches the game box on the UI thread once finished is set; nothing is
                    // closed here.
                    GameBoxEntry.getInstance().launchGameBox(activity);
                }
            }
        });
    }

    public void openWebPage(@NonNull final Activity activity, @NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OperateSdk5.finished.get()) {
                    OuManager.getInstance().openWebPage(activity, url);
                }
            }
        });
    }

    public void recordOuEvent(@NonNull String event, @NonNull String msg, @Nullable OperateErrorCallback listener) {
        // Passed straight to OuManager, with no finished, init or switch check.
        OuManager.getInstance().recordEvent(event, msg, listener);
    }

    public boolean isOuReady() {
        return OperateSdk5.finished.get() && GameBoxEntry.getInstance().isGameBoxEnabled();
    }

    public void recordOuEventIfEnabled(@NonNull String event, @NonNull String msg, @Nullable OperateErrorCallback listener) {
        // Same gate as recordEventIfEnabled, but routed to OuManager.
        if (OperateFacade3.isInited() && isAgreementEnabled()) {
            OuManager.getInstance().recordEvent(event, msg, listener);
        }
    }

    public boolean isAuthReady() {
        return OperateSdk5.finished.get() && DujiaActivityManager.getInstance().hasActivities();
    }

    public boolean isOuAuthReady() {
        return OperateSdk5.finished.get() && OuManager.getInstance().isAuthReady();
    }

}
