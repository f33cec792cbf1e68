/*
 * Runs a floating ball over one activity, together with a close area shown while dragging, a float
 * window that queues dialogs beside the ball, an activity watcher and a shake detector that can
 * bring a hidden ball back. Drag and drop callbacks from the ball view arrive as onMove and
 * onAttach, lifecycle callbacks as onShown, onAppHidden and onClosed, and each one updates the
 * views it affects. updateVisibility measures how long the ball stays shown and reports that
 * duration through ClickEventReporter. Every view field is set only when the constructor gets a
 * live activity, and start must run before onShown or hideBall(true), because it creates the shake
 * detector.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.provider.SdkCore;

import org.json.JSONObject;

class AssistPresenter implements FloatBallController, ActivityWatcher.ActivityCallback,
        FloatBallView.Listener {
    /**
     * Set through setCallback; until it is set, onShow does nothing at all.
     */
    private ActivityWatcherFactory.Callback callback;
    private ActivityWatcher assistWindow;
    private FloatBallView ballTouchListener;
    private FloatBallView2 menuView;
    private FloatWindow floatWindow;
    private ShakeDetector shakeDetector;
    // Cleared when the ball is dropped on the close area, set again 500 ms after a drag ends.
    private boolean canShow = true;

    /**
     * startTime restarts on each show; tracking is set by markTouched and cleared once a duration
     * is reported; isTiming is set by enableTracking and cleared when a ball click folds the
     * elapsed time into accumulatedDuration.
     */
    private long startTime;
    private boolean tracking;
    private boolean isTiming;
    private long accumulatedDuration;

    AssistPresenter(ActivityWatcherFactory.PositionParams params) {
        Activity activity = params.activity;
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }

        assistWindow = new ActivityWatcher(activity);

        ballTouchListener = LogoView.createBuilder(activity)
                .setStyle(params.width)
                .setHeight(params.height)
                .build();

        menuView = new FloatBallView2(activity);
        floatWindow = new FloatWindow(activity);
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ballTouchListener.getViewX(), ballTouchListener.getViewLeft());
    }

    @Override
    public void onMove(int rawX, int rawY) {
        // While the ball is dragged, any dialog window is dismissed and the close area is shown,
        // fed the raw pointer position so it can tell whether the ball is over it.
        floatWindow.dismissView();
        menuView.show();
        menuView.updateCloseAreaState(rawX, rawY);
    }

    @Override
    public void onAppHidden(Activity activity) {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
    }

    @Override
    public void onAttach(final Context context, boolean clickMode) {
        // A drop that lands over the close area, and is not a plain click, clears canShow and
        // offers the hide dialog; the posted reset means an onShow arriving within 500 ms of the
        // drop does not complete.
        menuView.hide();

        if (menuView.isInCloseArea() && !clickMode) {
            canShow = false;
            FabHideDialog.checkAndShow(context);
        }
        ClickEventReporter.reportClick(1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                canShow = true;
            }
        }, 500);
    }

    void handleBallClick(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            Pair<Integer, Integer> loc = getBallPosition();
            Integer ballX = loc.first, ballY = loc.second;
            if (ballX == null) {
                ballX = 0;
            }
            if (ballY == null) {
                ballY = 0;
            }

            // Both coordinates default to 0 when null, and a ball still at (0, 0) is taken as not
            // yet placed, so the press is ignored.
            if (ballX == 0 && ballY == 0) {
                return;
            }

            int ballSize = ballTouchListener.getViewSize();
            Logger.logError("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
            int rightOffset = 0;
            String model = DeviceInfo.model;
            // In landscape on the listed models, the hit box widens to the right by |ballX| and
            // the absolute y is used instead.
            if (!OperateSdk4.getInstance().getAccountCallback().isPortrait() && (model.equals("SM-G9730") || model.equals("ANE-TL00")
                    || model.equals("V2199A") || model.contains("YAL-AL") || model.equals("V2196A"))) {
                rightOffset = Math.abs(ballX);
                ballY = Math.abs(ballY);
            }
            Logger.logError("assist click x: %s, y: %s", x, y);
            // Example: ballX 100, ballY 200, ballSize 60 and rightOffset 0 give ballSize/3 = 20,
            // so a press hits only when x is in (80, 160) and y is in (180, 260), with both bounds
            // exclusive.
            if (x > ballX - ballSize / 3 && x < ballX + ballSize + rightOffset
                    && y > ballY - ballSize / 3 && y < ballY + ballSize) {
                SdkCore.getInstance().getAccountWrapper().requestShow();
            }
        }
    }


    @Override
    public void showDialog(ActivityWatcherFactory.Options options) {
        showDialog(options, null);
    }

    @Override
    public void showDialog(ActivityWatcherFactory.Options options, ActivityWatcherFactory.Action action) {
        // When the ball is not attached, the request is dropped rather than queued; after
        // enqueueing, onScrollEnd places the window next to the ball.
        if (!isAttached()) {
            return;
        }

        this.floatWindow.enqueue(options, action);

        this.onScrollEnd();
    }

    @Override
    public void setCallback(ActivityWatcherFactory.Callback callback) {
        this.callback = callback;
    }

    void setLocked(boolean movable) {
        if (ballTouchListener != null) {
            ballTouchListener.setMovable(movable);
        }
    }

    @Override
    public void updateVisibility(boolean visiable, boolean ballClicked) {
        if (visiable) {
            startTime = System.currentTimeMillis();
        } else {
            if (!tracking) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            if (ballClicked && isTiming) {
                accumulatedDuration += currentTimeMillis;
                accumulatedDuration = accumulatedDuration - startTime;
                startTime = System.currentTimeMillis();
                isTiming = false;
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("duration", String.valueOf(accumulatedDuration + currentTimeMillis - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ClickEventReporter.reportEvent(73, jsonObject.toString());
                if (!isTiming) {
                    if (accumulatedDuration <= 0) {
                        ClickEventReporter.reportClick(72);
                    }
                }
                accumulatedDuration = 0;
                tracking = false;
            }
        }
    }

    /**
     * The position is saved first, because hideBall(false) does not save it; hideView then makes
     * the ball visible again and snaps it to an edge.
     */
    void resetToBall() {
        if (ballTouchListener != null) {
            ballTouchListener.savePosition(true);
            hideBall(false);
            ballTouchListener.restorePosition();
            hideView();
        }
    }

    @Override
    public void clearQueue() {
        floatWindow.clear();
    }

    @Override
    public void setInterceptTouch(boolean enabled) {
        if (!isAttached()) {
            return;
        }
        ballTouchListener.setInterceptTouch(enabled);
    }

    @Override
    public void onShow() {
        if (callback == null) {
            return;
        }
        if (canShow) {
            updateVisibility(true, false);
            callback.onComplete();
        }
    }

    @Override
    public void onRefresh() {
        SdkCore.getInstance().getAccountWrapper().setActive(false);
        ballTouchListener.savePosition(false);
    }

    @Override
    public void destroy() {
        updateVisibility(false, false);
        if (ballTouchListener != null) {
            ballTouchListener.setHidden(false);
            if (ballTouchListener.isAttached()) {
                ballTouchListener.savePosition(false);
            }
            ballTouchListener.detach(false);
            menuView.detach();
            floatWindow.dismissView();
            assistWindow.unregister();
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        ClickEventReporter.reportClick(130);
    }

    @Override
    public void start() {
        // Returns early while the ball is already attached, so a repeated call creates no second
        // shake detector and no second registration.
        if (ballTouchListener.isAttached()) {
            return;
        }

        ballTouchListener.restorePosition();
        assistWindow.register(this);
        ballTouchListener.setListener(this);
        ballTouchListener.showBall();

        shakeDetector = new ShakeDetector();
        shakeDetector.init(SdkCore.getInstance().getActivity());
    }

    @Override
    public boolean isAttached() {
        return ballTouchListener.isAttached();
    }

    @Override
    public void onScrollEnd() {
        int ballX = ballTouchListener.getViewX();
        int ballY = ballTouchListener.getViewLeft();
        int ballSize = ballTouchListener.getViewSize();

        floatWindow.updateLayout(ballX, ballY, ballSize);
    }

    @Override
    public void onReset() {
        // do nothing
    }

    /**
     * Makes the ball and float window VISIBLE again, snaps the ball to an edge and stops shake
     * listening.
     */
    void hideView() {
        if (ballTouchListener != null) {
            ballTouchListener.setVisibility(View.VISIBLE);
            ballTouchListener.showBall();
            ballTouchListener.snapBall();
            if (shakeDetector != null) {
                shakeDetector.stop();
            }
        }
        if (floatWindow != null) {
            floatWindow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClosed(Activity activity) {
        destroy();
    }

    void setHideOnStartGame(boolean checked) {
        FabHideDialog.setHideOnStartGame(checked);
        if (shakeDetector != null && checked) {
            shakeDetector.stop();
        }
    }

    boolean isMenuHidden() {
        // True only when the last drop was over the close area and the ball is GONE.
        return menuView != null && menuView.isInCloseArea() && ballTouchListener.getVisibility() == View.GONE;
    }

    @Override
    public void onViewSize(int width, int height) {
        floatWindow.onViewSize(width, height);
        ballTouchListener.onViewSize(width, height);
        menuView.setScreenSize(width, height);
    }

    @Override
    public void onShown(Activity activity) {
        // Shake listening resumes when the activity is shown only while the ball is detached.
        if (!isAttached()) {
            shakeDetector.start();
        }
    }

    /**
     * With showMenu true, the position is saved and shake listening starts so a shake can clear
     * the hide; the close area is hidden in both cases.
     */
    void hideBall(boolean showMenu) {
        if (ballTouchListener != null) {
            ballTouchListener.setVisibility(View.GONE);
            if (showMenu) {
                ballTouchListener.savePosition(true);
            }
            ballTouchListener.setHidden(true);
            if (showMenu) {
                shakeDetector.start();
            }
        }
        if (floatWindow != null) {
            floatWindow.setVisibility(View.GONE);
        }
        if (menuView != null) {
            menuView.hide();
        }
    }

    boolean isFabHidden() {
        return FabHideDialog.isFabHidden();
    }

    boolean isBallVisible() {
        return isAttached() && ballTouchListener.getVisibility() == View.VISIBLE;
    }

    public void enableTracking() {
        this.isTiming = true;
    }

    void markTouched() {
        this.tracking = true;
    }

    /**
     * The red dot on the ball: a new message, prompt or coupon waits.
     */
    void setFloatVisible(boolean visible) {
        if (ballTouchListener != null) {
            ballTouchListener.setShowDot(visible);
        }
    }

    /**
     * The ball has no error look; AssistController.onError only shows its message.
     */
    void setErrorState(boolean error) {
    }
}
