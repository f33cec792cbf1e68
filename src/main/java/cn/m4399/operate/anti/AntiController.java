/*
 * Runs the anti-addiction play-time watch for the logged-in user. initHelpers builds the popup
 * controller, the heartbeat checker and the check scheduler, each given this object as its display
 * callback, so it must run before the watch or any callback is used. loadUserModel and checkUser
 * send user checks through the heartbeat checker and, on success, start the watch or finish SDK
 * init before passing the result on. While focus is lost, onFocusChanged advances the counters and
 * the per-uid stored count and posts a heartbeat tick once per interval. The display callbacks
 * route each popup kind to the popup controller, and showWithCountdown drives a CountdownTask that
 * shows bubbles and then a final dialog.
 */
package cn.m4399.operate.anti;

import android.text.TextUtils;

import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.OperateSdk3;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ImagePopup;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.faceverify.SimplePopupConfig;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.result.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiController implements AntiDisplayCallback {
    /**
     * Seconds taken off the countdown on each run, and also the width of each moment window in
     * findThreshold.
     */
    private static final int COUNTDOWN_STEP = 5; // second
    private static final int WATCH_INTERVAL = 1000; // one second
    /**
     * Shared runnable that starts one heartbeat check; posting the same instance lets cancelAll on
     * the timer drop it.
     */
    private final Runnable tickRunnable =
            new Runnable() {
                @Override
                public void run() {
                    monitor.start();
                }
            };
    private final UiHandler2 timer = new UiHandler2();
    private AntiPopupController dialogHelper;
    private AntiCheckScheduler watcher;
    private HeartbeatChecker monitor;
    /**
     * Last value passed to onFocusChanged; countdown runs do nothing while it is true.
     */
    private boolean focused;
    /**
     * Returned by getStatus: 1 after startWatch, -1 after stopWatch, reset or destroy, and raised
     * by stepCount on each counted unfocus event.
     */
    private int state = 1;
    /**
     * Interval counter for background ticks: 1 after startWatch or resetCounter, -1 when stopped.
     */
    private int remainCount = 1;
    /**
     * At most one countdown is tracked; showWithCountdown cancels the previous one before
     * replacing it.
     */
    private CountdownTask pendingTask;
    private int stepCount = COUNTDOWN_STEP;

    /**
     * Does nothing unless the monitor reports a uid change, so a watch already running for the
     * same user is left alone; otherwise pending timer work is dropped and both counters go back
     * to 1.
     */
    private void startWatch(boolean immediately) {
        if (!monitor.hasUidChanged()) return;

        Logger.printLong("start watch");
        this.watcher.start();
        this.timer.cancelAll();
        this.state = 1;
        this.remainCount = 1;
        // With immediately set, one heartbeat check is posted at once instead of waiting for the
        // next counted interval.
        if (immediately) {
            this.timer.post(tickRunnable);
        }
    }

    public void stopWatch() {
        // Before initHelpers the helpers are null, so this returns without touching them; unlike
        // destroy it leaves open popups in place.
        if (watcher == null) return;

        watcher.stop();
        cancelCountdown();
        this.state = -1;
        this.remainCount = -1;
        this.monitor.reset();
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    @Override
    public void onDialogShow(NoticeInfo dialog, Map<String, Object> extras) {
        boolean show = true;
        // With onlyFirst, the uid-scoped flag is read and then set, so the dialog shows only the
        // first time for that uid in this preference store; the flag is written even when show is
        // already false.
        if (dialog.onlyFirst) {
            String key = SdkCore.getInstance().getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            show = !PreferenceHelper.readBoolean(key, false);
            PreferenceHelper.writeBoolean(key, true);
        }
        Logger.debug("onDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            dialogHelper.showDialog(dialog, extras);
        }
    }

    @Override
    public void showWithCountdown(
            NoticeInfo dialog,
            Map<String, Object> extras,
            PopupConfig2.CountdownConfig config,
            int uTime) {
        // Cancelling the old task keeps two countdowns from running on the same timer.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new CountdownTask(dialog, extras, config, uTime);
        // The 5000 ms delay matches COUNTDOWN_STEP, since each run of the task subtracts five
        // seconds from its remain.
        timer.postDelayedForever(pendingTask, 5 * 1000);
    }

    @Override
    public void onManualCheckDialogShow(PopupConfig dialog, Map<String, Object> extras) {
        boolean show = true;
        // Same once-per-uid rule as onDialogShow, with a separate key so each dialog kind is
        // tracked on its own.
        if (dialog.onlyFirst) {
            String key =
                    SdkCore.getInstance().getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            show = !PreferenceHelper.readBoolean(key, false);
            PreferenceHelper.writeBoolean(key, true);
        }
        Logger.debug("onManualCheckDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            dialogHelper.showPopup(dialog, extras, null);
        }
    }

    @Override
    public void onAntiAuthDialogShow(AuthPageConfig2 pageConfig, Map<String, Object> extras) {
        boolean show = true;
        if (pageConfig.onlyFirst) {
            String key = SdkCore.getInstance().getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            show = !PreferenceHelper.readBoolean(key, false);
            PreferenceHelper.writeBoolean(key, true);
        }
        Logger.debug("onAntiAuthDialogShow->show=%s,dialog=%s", show, pageConfig);
        if (show) {
            dialogHelper.showFullPopup(pageConfig, extras, null);
        }
    }

    @Override
    public void onAntiDialogShow(PopupInfo dialog, Map<String, Object> extras) {
        dialogHelper.showTipDialog(dialog, extras);
    }

    @Override
    public void onFvStatusDialogShow(cn.m4399.operate.faceverify.PopupConfig dialog, Map<String, Object> extras) {
        boolean show = true;
        if (dialog.onlyFirst) {
            String key = SdkCore.getInstance().getUser().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            show = !PreferenceHelper.readBoolean(key, false);
            PreferenceHelper.writeBoolean(key, true);
        }
        Logger.debug("onFVStatusDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            dialogHelper.showServicePopup(dialog, extras);
        }
    }

    @Override
    public void onBubbleShow(SimplePopupConfig dialog, Map<String, Object> extras) {
        Logger.debug("onBubbleShow->=%s", dialog);
        // Bubbles with null or empty content are dropped without calling the popup controller.
        if (TextUtils.isEmpty(dialog.content)) {
            return;
        }
        dialogHelper.showHtmlTips(dialog, extras);
    }

    @Override
    public void onBubbleInfoShow(ImagePopup dialog, Map<String, Object> extras) {
        Logger.debug("onBubbleShow->=%s", dialog);
        if (TextUtils.isEmpty(dialog.content)) {
            return;
        }
        dialogHelper.showBubble(dialog, extras);
    }

    /**
     * Runs the monitor's login check; on success startWatch(false) begins watching without posting
     * an extra tick right away, and the caller's callback always gets the result.
     */
    public void loadUserModel(
            UserModel user, final ResponseCallback<PopupConfig2> dispatchResultCallback) {
        monitor.startForUser(user, new ResponseCallback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                // The post-login check starts the periodic online-time watch; it runs before the
                // answer is handled, so a code 100 (adult) stops it again.
                if (result.isSuccess()) {
                    startWatch(false);
                }
                dispatchResultCallback.onResult(result);
            }
        });
    }

    public void checkUser(
            final UserModel user,
            boolean startWatch,
            boolean reAuth,
            final ResponseCallback<PopupConfig2> callback) {
        monitor.startWithFlags(
                user,
                startWatch,
                reAuth,
                new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // On success, SDK init is finished with user.isValid() as the anti flag;
                        // the result reaches callback whether or not it succeeded.
                        if (AccountStatusChecks.isSuccess(result)) {
                            boolean anti = user.isValid();
                            OperateSdk3.finishInit(anti, user.toUser());
                        }
                        callback.onResult(result);
                    }
                });
    }

    @Override
    public void updateSettings(Map<String, Object> extras) {
        monitor.complete(extras);
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        this.focused = hasFocus;
        // Only counts time while no action is being handled (setIgnoreFocus) and no dialog is
        // showing.
        if (!hasFocus && !monitor.actionHandled && !monitor.dialogShowing) {
            // Counts the elapsed time of game background
            state += stepCount;
            remainCount += stepCount;
            // The same step is added to the uid's count in AntiStore, which persists until
            // initHelpers clears the store on a new day.
            AntiStore.addCount(monitor.getUid(), stepCount);
            // Trigger a check once per heartbeat interval
            if (remainCount % monitor.heartbeatInterval < stepCount) {
                // E.g. stepCount 5, heartbeatInterval 60, remainCount from 1: it reaches 61 after
                // twelve events, 61 % 60 = 1 < 5, so a tick is posted; the next one fires at 121.
                timer.post(tickRunnable);
            }
        }
    }

    @Override
    public void cancelCountdown() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    @Override
    public void setDialogVisible(boolean visible) {
        dialogHelper.setLoginMode(visible);
    }

    @Override
    public void reset() {
        // Same as stopWatch except the scheduler keeps running and there is no null guard.
        cancelCountdown();
        this.state = -1;
        this.remainCount = -1;
        this.monitor.reset();
    }

    @Override
    public int getStatus() {
        return state;
    }

    @Override
    public void resetCounter() {
        // Back to 1 so the next background tick is one full heartbeat interval away.
        this.remainCount = 1;
    }

    @Override
    public void dismissAll() {
        dialogHelper.release();
    }

    /**
     * Closes popups if the controller exists and clears the monitor's actionHandled flag so focus
     * counting can resume.
     */
    public void releaseTimer() {
        if (dialogHelper != null) {
            this.dialogHelper.dismissAll();
        }
        setIgnoreFocus(false);
    }

    public void restartWatch(boolean immediately) {
        // destroy clears all state first; startWatch then starts again only if the monitor reports
        // a uid change.
        destroy();
        startWatch(immediately);
    }

    public void destroy() {
        Logger.printLong("anti destroy");
        if (watcher == null) return;

        // Full teardown: beyond stopWatch, releaseTimer also closes popups and clears the
        // ignore-focus flag.
        this.watcher.stop();
        releaseTimer();
        cancelCountdown();
        this.state = -1;
        this.remainCount = -1;
        this.monitor.reset();
    }

    public void setIgnoreFocus(boolean ignore) {
        monitor.actionHandled = ignore;
    }

    public void initHelpers() {
        String date =
                new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        // Erase the count next day.
        if (0 == AntiStore.getCount(date)) {
            // A missing key for today reads as 0, so on the first init of a day every stored
            // count, per-uid ones included, is wiped and the day key set to 1; later inits that
            // day keep the counts.
            AntiStore.clearAll();
            AntiStore.setCount(date, 1);
        }

        // All three helpers get this controller as their callback, which is how their checks reach
        // the display methods above.
        dialogHelper = new AntiPopupController(this);
        monitor = new HeartbeatChecker(this);
        watcher = new AntiCheckScheduler(this);
    }

    /**
     * Countdown in seconds: remain starts at uTime and drops by COUNTDOWN_STEP on each run, firing
     * moment bubbles and finally the dialog.
     */
    private class CountdownTask implements Runnable {
        private final NoticeInfo dialog;
        private final Map<String, Object> extras;
        private final PopupConfig2.CountdownConfig config;
        private int remain;
        private boolean cancelled;

        private CountdownTask(
                NoticeInfo dialog,
                Map<String, Object> extras,
                PopupConfig2.CountdownConfig config,
                int uTime) {
            this.config = config;
            this.dialog = dialog;
            this.remain = uTime;
            this.extras = extras;
        }

        // 0 when time is up, the moment whose step window holds uTime, else -1
        private int findThreshold(int uTime, List<Integer> momentOrder) {
            if (0 >= uTime) {
                return 0;
            }
            // Windows are (step - 5, step]; with momentOrder 60, 30: remain 58 gives 60, remain 45
            // gives -1. Because remain moves in steps of 5, each window is hit on exactly one run.
            for (Integer step : momentOrder) {
                if (uTime > step - COUNTDOWN_STEP && uTime <= step) {
                    return step;
                }
            }
            return -1;
        }

        private void cancel() {
            // remain is zeroed and the task taken off the timer, so neither a queued run nor a
            // later one does anything.
            this.cancelled = true;
            this.remain = 0;
            timer.cancel(this);
        }

        @Override
        public void run() {
            if (cancelled || focused) return;

            remain -= COUNTDOWN_STEP;
            Logger.debug("count down remain =%s", remain);

            int threshold = findThreshold(remain, config.momentOrder);
            // A positive result shows that moment's bubble if one is configured, 0 means time is
            // up, and -1 shows nothing.
            if (threshold > 0) {
                ImagePopup dialog = config.moments.get(threshold);
                if (dialog != null) {
                    dialogHelper.showBubble(dialog, extras);
                }
            } else if (threshold == 0) {
                // Ignoring focus keeps onFocusChanged from counting background time while the
                // final dialog is up; cancelled stops later runs.
                setIgnoreFocus(true);
                dialogHelper.showDialog(this.dialog, extras);
                cancelled = true;
            }
        }
    }
}
