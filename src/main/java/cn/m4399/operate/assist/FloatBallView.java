/*
 * A draggable ball added to its own window through WindowManager. Its position is tracked twice.
 * layoutParams x/y is clamped so the window stays fully inside the container, while viewX/viewY
 * may stick out by half the view size and feeds BallTouchController's snap animation. The
 * container size comes from FloatWindowHelper.getUsableSize and is updated in onViewSize. The
 * position is saved as fractions of the container and later restored from them. showBall attaches
 * the window once and detach removes it, and the touch and layout callbacks are forwarded to a
 * Listener.
 */
package cn.m4399.operate.assist;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.provider.SdkCore;

import java.util.List;

/**
 * Floating ball shown in its own window. It can be dragged and remembers its position.
 */
@SuppressLint("ViewConstructor")
class FloatBallView extends LogoView implements ActivityWatcher.LayoutListener, SnapView {

    /**
     * Receives every touch event and drives scrolling and edge snapping through scrollBy and the
     * animation fields read back there.
     */
    private final BallTouchController touchController = new BallTouchController(this);
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Logical ball position. It may lie up to half the view size outside the container, unlike the
     * clamped window position in layoutParams.
     */
    private int viewX;
    private int viewY;
    /**
     * Window position last sent to updateViewLayout, used to skip calls when nothing moved.
     */
    private int lastX;
    private int lastY;
    private int containerWidth;
    private int containerHeight;

    /**
     * True from the addView in showBall until detach.
     */
    private boolean attached;
    private Listener listener;

    FloatBallView(Context context, ViewConfig config) {
        super(context, config);

        layoutParams = FloatWindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> usableSize = FloatWindowHelper.getUsableSize(context);
        containerWidth = usableSize.first;
        containerHeight = usableSize.second;
    }

    /**
     * Example with container width 1080 and view size 100. For x = -80, layoutParams.x becomes 0
     * and viewX becomes -50. For x = 1040, layoutParams.x becomes 980 and viewX becomes 1030,
     * which is 1080 - 50.
     */
    private void moveTo(int x, int y) {
        layoutParams.x = viewX = x;
        layoutParams.y = viewY = y;

        int viewRadius = getViewSize() / 2;
        int viewSize = getViewSize();
        // keep the window inside the container
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > containerWidth - viewSize) {
            layoutParams.x = containerWidth - viewSize;
        }

        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > containerHeight - viewSize) {
            layoutParams.y = containerHeight - viewSize;
        }
        // the view itself may stick out by up to half its size
        if (x < -viewRadius) {
            viewX = -viewRadius;
        } else if (x > containerWidth - viewRadius) {
            viewX = containerWidth - viewRadius;
        }

        if (y < -viewRadius) {
            viewY = -viewRadius;
        } else if (y > containerHeight - viewRadius) {
            viewY = containerHeight - viewRadius;
        }
    }

    /**
     * Adds the window only once and only while the SDK's activity is alive. It snaps to the edge
     * on every call, whether or not the window was just added.
     */
    void showBall() {
        if (!attached && AppCheck.isActivityAlive(SdkCore.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchController.snapToEdge();
    }

    /**
     * Ignored while detached, because there is no window to move. The offsets accumulate into
     * viewX/viewY before moveTo clamps them.
     */
    @Override
    public void scrollBy(int offsetX, int offsetY) {
        if (!attached) {
            return;
        }

        moveTo(viewX += offsetX, viewY += offsetY);
        touchController.startSnapAnimation(viewX, viewY);

        // Copies the touch controller's animation state into the view so the drawn angle follows
        // the snap.
        direction = touchController.animState;
        setAngleProgress(touchController.animOffset, touchController.animProgress);

        // While the ball sticks out past an edge, the clamped window position stays the same, so
        // no layout update is issued.
        if (lastX != layoutParams.x || lastY != layoutParams.y) {
            lastX = layoutParams.x;
            lastY = layoutParams.y;

            try {
                // Exceptions from the update are printed and not rethrown.
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attach(Context context, boolean fromRecreation) {
        // Like the other forwarding methods below, this does nothing when no listener is set,
        // including after a detach that was not for recreation.
        if (null != listener) {
            listener.onAttach(context, fromRecreation);
        }
    }

    @Override
    public int getParentWidth() {
        return containerHeight;
    }

    @Override
    public void reportEvent(int src) {
        setAlpha(src);
    }

    @Override
    public void setInterceptTouch(boolean intercept) {
        setChecked(intercept);
    }

    @Override
    public int getViewX() {
        return viewX;
    }

    @Override
    public void refresh() {
        if (null != listener) {
            listener.onRefresh();
        }
    }

    @Override
    public int getViewLeft() {
        return viewY;
    }

    @Override
    public int getContainerWidth() {
        return containerWidth;
    }

    @Override
    public void onScrollEnd() {
        if (listener != null) {
            listener.onScrollEnd();
        }
    }

    @Override
    public void reset() {
        if (null != listener) {
            listener.onReset();
        }
    }

    @Override
    public void show() {
        if (null != listener) {
            listener.onShow();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return touchController.onTouch(event);
    }

    /**
     * GONE hides the view but leaves the window attached, so attached stays true.
     */
    void setHidden(boolean hidden) {
        setVisibility(hidden ? GONE : VISIBLE);
    }

    void snapBall() {
        touchController.snapToEdge();
    }

    @Override
    public void setPosition(int state, int progress) {
        if (listener != null) {
            listener.onMove(state, progress);
        }
    }

    void setMovable(final boolean movable) {
        touchController.setMovable(movable);
    }

    @Override
    public void onViewSize(int width, int height) {
        // Returns early only when the view is both detached and without a listener.
        if (!attached && null == listener) {
            return;
        }

        // A new size is accepted only if it differs from the current container and the top running
        // task's top activity is the SDK activity's class. It then snaps immediately and again 100
        // ms later on the calling thread's looper.
        if (width != containerWidth || height != containerHeight) {
            ActivityManager am = (ActivityManager) (SdkCore.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (list != null && list.size() > 0) {
                ComponentName cpn = list.get(0).topActivity;
                if (cpn != null && cpn.getClassName().equals(SdkCore.getInstance().getActivity().getClass().getName())) {
                    containerWidth = width;
                    containerHeight = height;
                    touchController.snapToEdge();
                    Handler handler = new Handler(Looper.myLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchController.snapToEdge();
                        }
                    }, 100);
                }
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    void restorePosition() {
        // A stored fraction times the container size gives the position. For example, pctX 0.5
        // with width 1080 gives x 540.
        final float oldX = PreferenceHelper.openNamed(FloatBallView.class.getName()).getFloat("pctX", -1.0f);
        final float oldY = PreferenceHelper.openNamed(FloatBallView.class.getName()).getFloat("pctY", -1.0f);
        int posX = (int) (containerWidth * oldX);
        int posY = (int) (containerHeight * oldY);

        // -1 for both means no position is saved, either never or after a reset. The start point
        // then comes from the gravity setting. Gravity 1 gives bottom centre, 2 the right edge at
        // mid height, and 3 the top edge, centred. Any other value, including 0, ends in the last
        // branch. In landscape that branch places the ball at the left, one seventh down plus 6
        // dp, and returns. In portrait it places the ball at the top, one seventh across.
        if (oldX == -1.0f && oldY == -1.0f) {
            int gravity = BallPosition.Setting.gravity;
            posY = 0;
            if (gravity == 0) {
                moveTo(0, OperateSdk4.getInstance().getAccountCallback().isLandscape() ?
                        (containerHeight - getViewSize()) / 2 : (containerHeight - getViewSize()) / 2 + StatusBarHelper.getNavBarHeight());
            }

            if (gravity == 1) {
                posX = (containerWidth - getViewSize()) / 2;
                posY = containerHeight - getViewSize();
            } else if (gravity == 2) {
                posX = containerWidth - getViewSize();
                posY = (containerHeight - getViewSize()) / 2;
            } else if (gravity == 3) {
                posX = OperateSdk4.getInstance().getAccountCallback().isLandscape() ? (containerWidth - getViewSize()) / 2 + StatusBarHelper.getNavBarHeight() : (containerWidth - getViewSize()) / 2;
            } else {
                if (OperateSdk4.getInstance().getAccountCallback().isLandscape()) {
                    moveTo(0, (containerHeight - getViewSize()) / 7 + ResourceHelper2.dp(6.0F));
                    return;
                }
                posX = (containerWidth - getViewSize()) / 7;
            }
        }

        moveTo(posX, posY);
    }

    void detach(boolean fromRecreation) {
        if (attached) {
            // Stops the snap animation before the window is removed.
            touchController.stopAnimation();

            attached = false;
            // The listener is kept only for recreation, so a re-added view can still forward
            // events.
            if (!fromRecreation) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Saves the window position as fractions of the container so restorePosition can scale it to
     * another size. For example, x 540 in width 1080 is stored as 0.5. With reset, both values
     * become -1, so the next restore falls back to the gravity default.
     */
    @SuppressLint("ApplySharedPref")
    void savePosition(boolean reset) {
        float pctX = (float) layoutParams.x / containerWidth;
        float pctY = (float) layoutParams.y / containerHeight;
        PreferenceHelper.openNamed(FloatBallView.class.getName()).putFloat2("pctX", reset ? -1.0f : pctX).apply2();
        PreferenceHelper.openNamed(FloatBallView.class.getName()).putFloat2("pctY", reset ? -1.0f : pctY).apply2();
    }

    /**
     * onMove receives the state and progress values passed to setPosition.
     */
    public interface Listener {

        void onMove(int x, int y);

        void onAttach(Context context, boolean fromRecreation);

        void onShow();

        void onRefresh();

        void onScrollEnd();

        void onReset();
    }
}
