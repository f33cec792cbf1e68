/*
 * Animates a floating view to a screen edge and then, after a pause, slides half of it out of
 * sight. snapToNearestEdge chooses one of four edges and starts a Scroller. run is reposted to the
 * view each frame and applies the change in offset with scrollBy. When the edge move ends, a task
 * delayed by three seconds calls performSnap, which moves the view by half its size in the
 * direction stored in snapMode. stopScroll and cancelSnap drop both the pending task and any
 * running animation.
 */
package cn.m4399.operate.assist;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

class EdgeScroller implements Runnable {
    private static final int MIN_DURATION_MS = 100;
    private final Scroller scroller;
    private final SnapView view;
    /**
     * snapPending is true while an edge move runs and false during the half-hide move; run reads
     * it when an animation finishes to decide what happens next.
     */
    private boolean scrolling, snapPending;
    private int lastX, lastY;

    /**
     * 1: 从左侧移出屏幕，2：从右侧移出屏幕，
     * 3,4: 上下两侧溢出屏幕
     */
    private int snapMode = 1;
    private static final int IDLE_SNAP_DELAY_MS = 3000;

    private final Runnable delayedSnapTask = new Runnable() {
        @Override
        public void run() {
            performSnap();
        }
    };

    private final SnapListener listener;

    EdgeScroller(SnapView view, SnapListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    interface SnapListener {
        void onSnapEnd();
    }

    private int computeDuration(int distance) {
        // Duration grows by 250 ms per 800 px of distance, with a 100 ms floor: 400 px gives 125
        // ms, while 200 px gives 62 and so becomes 100.
        return Math.max((int) (Math.abs(distance) * 1.0f / 800 * 250), MIN_DURATION_MS);
    }

    private void startScrollAnimation(int dx, int dy, int duration) {
        if (!scrolling) {
            scrolling = true;
        }
        // Cancels any running animation and pending delayed snap first, so two moves never
        // overlap.
        stopScroll();
        // The Scroller always starts at 0,0 and lastX/lastY are reset to 0, because run applies
        // only the difference from the previous frame.
        scroller.startScroll(0, 0, dx, dy, duration);
        view.post(this);
        lastX = 0;
        lastY = 0;
        snapPending = true;
    }



    private void performSnap() {
        view.reportEvent(178);
        int halfWidth = view.getViewSize() / 2;
        switch (snapMode) {
            case 1:
                // 面板在左侧，移动到左侧露出一半
                startScrollAnimation(-halfWidth, 0, MIN_DURATION_MS);
                break;
            case 2:
                // 面板在右侧，移动到右侧露出一半
                startScrollAnimation(halfWidth, 0, MIN_DURATION_MS);
                break;
            case 3:
                // 上面隐藏
                startScrollAnimation(0, -halfWidth, MIN_DURATION_MS);
                break;
            case 4:
                startScrollAnimation(0, halfWidth, MIN_DURATION_MS);
                break;
        }
        // Overrides the true set by startScrollAnimation, marking this as the half-hide move so
        // that run neither queues another snap nor leaves touch interception off when the move
        // ends.
        snapPending = false;
    }

    private void scheduleSnap() {
        stopScroll();
        view.postDelayed(delayedSnapTask, IDLE_SNAP_DELAY_MS);
    }

    void snapToNearestEdge() {
        // Touch interception stays off from here until the later half-hide move finishes in run.
        view.setInterceptTouch(false);
        int xView = view.getViewSize() / 2;
        int viewX = view.getViewX();
        int viewLeftDistance = view.getViewLeft();
        int parentWidth = view.getContainerWidth();
        int parentHeight = view.getParentWidth();
        //以悬浮球宽高一半为基准
        int snapWidthEdge = viewLeftDistance + xView;
        // 相互垂直的两块矩形区域
        if (snapWidthEdge < parentHeight / 6) {
            // 面板在顶部，移动到顶部露出一半
            int dx = viewX < 0 ? -viewX : viewX > (parentWidth - xView * 2) ? parentWidth - xView * 2 - viewX : 0;
            int dy = -viewLeftDistance;
            snapMode = 3;
            startScrollAnimation(dx, dy, computeDuration(viewLeftDistance));
        } else if (snapWidthEdge > parentHeight * 5 / 6) {
            // 面板在底部，移动到底部露出一半
            int dx = viewX < 0 ? -viewX : viewX > (parentWidth - xView * 2) ? parentWidth - xView * 2 - viewX : 0;
            // Targets a vertical position of parentHeight minus the full view size, so the view
            // sits flush with the bottom before it half-hides.
            int dy = parentHeight - xView * 2 - viewLeftDistance;
            snapMode = 4;
            startScrollAnimation(dx, dy, computeDuration(parentHeight - viewLeftDistance));
            // 正常只需左右两边
        } else if (viewX < parentWidth / 2) {
            // 面板在左侧，移动到左侧露出一半
            int dx = -viewX;
            snapMode = 1;
            startScrollAnimation(dx, 0, computeDuration(viewX));
        } else {
            // 面板在右侧，移动到右侧露出一半
            int dx = parentWidth - xView * 2 - viewX;
            snapMode = 2;
            startScrollAnimation(dx, 0, computeDuration(parentWidth - viewX));
        }
    }


    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            final int currX = scroller.getCurrX();
            final int currY = scroller.getCurrY();
            // Moves only by the change since the previous frame, and reposts itself until
            // computeScrollOffset reports that the animation is done.
            view.scrollBy(currX - lastX, currY - lastY);
            view.post(this);
            lastX = currX;
            lastY = currY;
        } else {
            view.removeCallbacks(this);
            // After an edge move, the half-hide is queued for three seconds and the listener is
            // told. After the half-hide move snapPending is false, so only touch interception is
            // restored.
            if (snapPending) {
                scheduleSnap();
                listener.onSnapEnd();
            }
            view.onScrollEnd();
            if (!snapPending) {
                view.setInterceptTouch(true);
            }

        }
    }

    void cancelSnap() {
        stopScroll();
        view.removeCallbacks(delayedSnapTask);
        // Only cancelSnap resets scrolling; stopScroll leaves it as it is.
        scrolling = false;
    }

    void stopScroll() {
        view.removeCallbacks(delayedSnapTask);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

}
