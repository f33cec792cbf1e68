/*
 * Turns raw touches on a floating ball into drags, clicks and an animated snap to the nearest side
 * edge. onTouch records the down point and the previous point in screen coordinates. Once the
 * finger passes the touch slop, it moves the host by per-event deltas. On release it either snaps,
 * after a drag or a press held over 500 ms, or forwards a click. SnapScroller animates the snap by
 * posting itself to the host each frame and applying the Scroller's change in position through
 * setSize. A new down stops any running snap.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StatusBarHelper;

class SlidingTouchHandler {

    /**
     * Static field, so the slop read by the most recently constructed handler is shared by every
     * instance.
     */
    private static int touchSlop;
    private final SnapScroller scroller;
    private final ViewHost view;
    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    private long downTime;
    private boolean longPressed;
    private boolean moved;
    private boolean released;

    SlidingTouchHandler(ViewHost view) {
        this.view = view;
        scroller = new SnapScroller(view);

        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Checks the host's current position, before any new delta is applied. x may extend up to half
     * the view width past the right edge, while y must keep the whole height on screen. For
     * example, on a 1080 px wide screen with a 100 px view, x is valid from 0 to 1030.
     */
    private boolean isOutOfBounds() {
        int x = view.getPositionX();
        int y = view.getPositionY();
        return x < 0 || x > view.getScreenWidth() - view.getWidth() + view.getWidth() / 2
                || y < 0 || y > view.getScreenHeight() - view.getHeight();
    }

    void startSnap() {
        scroller.snapToEdge();
    }

    void stopSnap() {
        scroller.reset();
    }

    boolean onTouch(MotionEvent e) {
        int mode = e.getAction();
        if (mode == MotionEvent.ACTION_DOWN) {
            // A new press halts any snap animation still running, so it cannot fight the drag.
            scroller.stopScroll();

            lastX = downX = (int) e.getRawX();
            lastY = downY = (int) e.getRawY();

            released = false;
            downTime = System.currentTimeMillis();
            longPressed = false;
            moved = false;
        }

        // After a click has been delivered, the rest of that gesture is swallowed until the next
        // down.
        if (released) {
            return true;
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // A move more than 500 ms after down marks a long press, so release snaps instead of
            // clicking even if the ball barely moved.
            if ((System.currentTimeMillis() - downTime) > 500) {
                longPressed = true;
            }

            int x = (int) e.getRawX();
            int y = (int) e.getRawY();
            // Deltas are taken from the previous event. lastX and lastY advance even when the move
            // is not applied, so motion inside the slop or out of bounds is dropped rather than
            // accumulated.
            int dx = x - lastX;
            int dy = y - lastY;
            lastX = x;
            lastY = y;

            // The slop test uses total travel from down on the larger axis. For example, with a
            // slop of 24, a finger 30 px right and 5 px down gives max 30 > 24, so the ball moves.
            if (Math.max(Math.abs(x - downX), Math.abs(y - downY)) > touchSlop && !isOutOfBounds()) {
                view.setSize(dx, dy);
                moved = true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (longPressed || moved) {
                startSnap();
            } else {
                String model = DeviceInfo.MODEL;

                // When either orientation flag is set, the offset is 0. Otherwise the offset is
                // the status bar height if immersive mode is enabled.
                boolean fullScene = OperateSdk4.getInstance().getAccountCallback().isLandscape()
                        || OperateSdk4.getInstance().getAccountCallback().isPortrait();
                int offsetY = fullScene ? 0 :
                        StatusBarHelper.isImmersiveEnabled() ? StatusBarHelper.getStatusBarHeight(view.getContext()) : 0;
                // Two specific device models override the offset: the first always uses the status
                // bar height, the second doubles the computed value.
                offsetY = "vivo Y85A".equals(model) ? StatusBarHelper.getStatusBarHeight(view.getContext()) : offsetY;
                offsetY = "SM-G8870".equals(model) ? 2 * offsetY : offsetY;
                // Passes the press x relative to the host's left position, reduced by offsetY.
                view.performClickAt(downX - view.getPositionX() - offsetY);
                released = true;
            }
        }

        return true;
    }

    private static class SnapScroller implements Runnable {

        private static final int MIN_DURATION = 100;
        private final Scroller scroller;
        private final ViewHost view;
        /**
         * Previous Scroller position, so run applies only the change since the last frame.
         */
        private int lastScrollX;
        private int lastScrollY;
        /**
         * True from the first snapToEdge until reset, and used to choose the starting lastScrollY.
         */
        private boolean snapping;

        SnapScroller(ViewHost view) {
            this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        void snapToEdge() {
            int curX = view.getPositionX();

            // Start a new event.
            boolean firstSnap = !snapping;
            snapping = true;

            // Break the prev one if new scrollTo.
            stopScroll();

            int endX, endY, duration, startX, startY;

            // lastScrollX starts at 0, so the first frame also carries startX. On the left
            // the deltas sum to startX - curX, ending at x = startX. Only the first snap after
            // attach starts lastScrollY at 0, placing the ball startY down; later snaps keep y.
            startX = ResourceIds.dp(OperateSdk4.getInstance().getAccountCallback().isLandscape() ? 12.0F : 46.0F);
            startY = ResourceIds.dp(OperateSdk4.getInstance().getAccountCallback().isLandscape() ? 41.0F : 21.0F);
            // Keep ball on screen edge.
            if (curX < view.getScreenWidth() / 2) {
                // 250 ms per 800 px, at least MIN_DURATION
                duration = (int) (Math.abs(curX) * 1.0f / 800.0f * 250.0f);

                // The x delta is -curX over a zero y change, so the Scroller's y stays at startY
                // throughout.
                endX = -curX;
                endY = 0;

                scroller.startScroll(startX, startY, endX, endY, Math.max(duration, MIN_DURATION));
            } else {
                // Distance that puts the ball's right edge on the screen edge. For example, with a
                // 1080 px screen, a 100 px view and curX 700, endX = 280 and duration = 87 ms,
                // raised to 100.
                endX = view.getScreenWidth() - view.getWidth() - curX;
                endY = 0;

                // 250 ms per 800 px, at least MIN_DURATION
                duration = (int) (Math.abs(endX) * 1.0f / 800.0f * 250.0f);

                // x starts at 0 here, so with lastScrollX at 0 the applied deltas sum exactly to
                // endX.
                scroller.startScroll(0, startY, endX, endY, Math.max(duration, MIN_DURATION));
            }

            view.post(this);

            lastScrollX = 0;
            lastScrollY = firstSnap ? 0 : startY;
        }

        @Override
        public void run() {
            // computeScrollOffset returns false once the scroll has ended or been force-finished;
            // the chain then stops and any pending post is removed.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                view.setSize(x - lastScrollX, y - lastScrollY);
                view.post(this);

                lastScrollX = x;
                lastScrollY = y;
            } else {
                view.removeCallbacks(this);
            }
        }

        void reset() {
            // Stop ball scrolling when snap event is removed.
            stopScroll();
            snapping = false;
        }

        void stopScroll() {
            // Forcing the Scroller to finish makes a run already queued stop instead of moving the
            // ball.
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }
    }
}
