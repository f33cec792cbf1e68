/*
 * A progress dialog showing config.content that, when config.last is non-zero, starts an
 * AppStateMonitor at construction and reports success to the callback once remaining time reaches
 * the task threshold. Reaching the threshold stops and detaches the ticker before the callback
 * runs, so it fires once. dismiss waits 800 ms and then stops the ticker and closes. Touches are
 * forwarded to the account wrapper, and initData sets the dim amount and clears the anti show
 * reason.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.provider.AppStateMonitor;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;

class AntiCountdownDialog extends ProgressDialog {
    private final PopupInfo config;
    /**
     * Non-null only while a countdown runs; startCountdown uses it to refuse a second start.
     */
    private AppStateMonitor timer;
    private AppStateMonitor.AbsoluteConditionTask tickListener;
    private ImageView progressView;

    AntiCountdownDialog(Activity host, PopupInfo config, ResponseCallback<Void> cb) {
        super(host, config.content);
        this.config = config;
        startCountdown(cb);
    }

    private void setDimAmount(float dimAmount) {
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.dimAmount = dimAmount;
        win.setAttributes(lp);
    }

    private void startCountdown(final ResponseCallback<Void> cb) {
        // A last of 0 means no countdown at all, so cb is never called for such a dialog.
        if (timer != null || config.last == 0) return;

        timer = new AppStateMonitor(1);
        tickListener =
                new AppStateMonitor.AbsoluteConditionTask(config.last) {
                    @Override
                    public void onTick(
                            boolean settled, long elapsedTime, long remainTime,
                            long reportInterval) {
                        // Ticking stops before cb is called, so later ticks cannot report success
                        // again.
                        if (remainTime >= this.threshold) {
                            stopCountdown();
                            cb.onResult(Result.SUCCESS);
                        }
                    }
                };
        timer.addTickListener(tickListener);
        timer.startImmediately();
    }

    private void stopCountdown() {
        // The guard makes the second call harmless, since both onTick and dismiss stop the
        // countdown.
        if (timer == null || tickListener == null) return;

        timer.stopTicking();
        timer.removeTickListener(tickListener);
        timer = null;
        tickListener = null;
    }

    @Override
    public void dismiss() {
        // Idle for a while, then dismiss
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                stopCountdown();
                                AntiCountdownDialog.super.dismiss();
                            }
                        },
                        800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkCore.getInstance().getAccountWrapper().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-tints the progress image with the progress color each time window focus changes;
        // progressView is set in initData.
        ImageLoader.tintImage(progressView, ResourceHelper2.getColor(ResourceHelper2.getColorId(
                "m4399_color_progress")), 0);
    }

    @Override
    protected void initData() {
        progressView = (ImageView) findViewById(ResourceHelper2.getId("m4399_id_iv_cpb"));

        // transparency from the config becomes the window's dim amount behind the dialog.
        setDimAmount(config.transparency);

        SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.ANTI);
    }
}
