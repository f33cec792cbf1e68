/*
 * Turns touch events on the ball view into taps, long presses, drags and snapping to the nearest
 * edge. onTouch stops any running snap on ACTION_DOWN and passes every event to a GestureDetector.
 * A tap ends the gesture early; in movable mode, moving past touch slop snaps and reattaches the
 * ball without moving it; otherwise each move shifts the ball and ACTION_UP reattaches and snaps
 * it. The EdgeScroller reports the end of a snap through onSnapEnd, and startSnapAnimation
 * converts a position into an edge state and a progress value.
 */
package cn.m4399.operate.assist;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.SdkCore;

class BallTouchController implements EdgeScroller.SnapListener {
    /**
     * Static, so each new controller overwrites it with the scaled slop of its own view's context.
     */
    private static int touchSlop;
    private final SnapView ballView;
    private final EdgeScroller animator;
    private final GestureDetector gestureDetector;
    private boolean movable;
    private int lastRawX;
    private int lastRawY;
    private boolean tapped;
    // Set on ACTION_UP, consumed when the snap animation ends.
    private boolean released;

    /**
     * animState is 1 for left, 2 for right, 3 for top and 4 for bottom, as set in
     * startSnapAnimation; animOffset and animProgress are scaled by half the view size.
     */
    int animState = 1;
    int animOffset;
    float animProgress;

    /**
     * The down point sets the slop distance for the whole gesture, while the last point gives the
     * delta for each move.
     */
    int downRawX;
    int downRawY;

    BallTouchController(final SnapView view) {
        this.ballView = view;
        this.animator = new EdgeScroller(view, this);

        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();

        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {
                // do nothing
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // This fires on the ACTION_UP of a tap, so onTouch returns before its own
                // ACTION_UP branch and neither marks a release nor snaps.
                view.show();
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                view.reset();
                snapToEdge();
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                return false;
            }
        });

    }

    private boolean isOutOfBounds() {
        int viewX = ballView.getViewX();
        int viewY = ballView.getViewLeft();
        int offset = ballView.getViewSize() / 4;

        if (viewX < -offset || viewX > ballView.getContainerWidth() - offset * 3) return true;
        if (viewY < -offset || viewY > ballView.getParentWidth() - offset * 3) return true;
        return false;
    }

    private boolean isFarOutOfBounds() {
        int viewX = ballView.getViewX();
        int viewY = ballView.getViewLeft();
        int offset = ballView.getViewSize() / 2;

        // Example: a view size of 80 gives an offset of 40, so with a container width of 1080 the
        // ball counts as far out when x < -40 or x > 1120.
        if (viewX < -offset || viewX > ballView.getContainerWidth() + offset) return true;
        if (viewY < -offset || viewY > ballView.getParentWidth() + offset) return true;
        return false;
    }

    void snapToEdge() {
        animator.snapToNearestEdge();
    }

    /**
     * Example with half size 50, parent width 1920 and view size 100: y 1850 reaches 1820, so the
     * state is bottom with progress 30/50 = 0.6. Left with offset -25 gives animOffset 45 and
     * progress 0.5. Top with y -25 gives -90 and 0.5.
     */
    void startSnapAnimation(int offset, int y) {
        float size = ballView.getViewSize() >> 1;
        animOffset = 0;
        animProgress = 0.0f;

        if (y > 0) {
            if (y >= ballView.getParentWidth() - ballView.getViewSize()) {
                // bottom
                animState = 4;
                animProgress = (y - ballView.getParentWidth() + ballView.getViewSize()) / size;
            } else if (offset > 0 || y >= ballView.getParentWidth() * 5 / 6){
                // Returns with offset and progress reset to 0 while animState keeps its previous
                // value.
                if (offset < ballView.getContainerWidth() - ballView.getViewSize()) {
                    return;
                }

                // right
                animState = 2;
                animOffset = (int) ((offset - ballView.getContainerWidth() + ballView.getViewSize()) * -90f / size);
                animProgress = (offset - ballView.getContainerWidth() + ballView.getViewSize()) / size;
            } else {
                // left
                animState = 1;
                animOffset = (int) ((-offset) * 90f / size);
                animProgress = Math.abs(animOffset / 90f);
            }
        } else {
            // top
            animState = 3;
            animOffset = (int) (y * 180f / size);
            animProgress = Math.abs(animOffset / 180f);
        }
    }

    void setMovable(boolean movable) {
        this.movable = movable;
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            animator.stopScroll();
            ballView.setInterceptTouch(false);

            downRawX = lastRawX = (int) event.getRawX();
            downRawY = lastRawY = (int) event.getRawY();
            tapped = false;
            ballView.reportEvent(255);
        }

        gestureDetector.onTouchEvent(event);

        if (tapped) {
            return true;
        }

        // In movable mode the ball is never scrolled; every event past slop snaps it and attaches
        // it again.
        if (movable) {
            float dx = Math.abs(event.getRawX() - downRawX);
            float dy = Math.abs(event.getRawY() - downRawY);
            float distance = Math.max(dx, dy);
            if (distance > touchSlop) {
                snapToEdge();
                ballView.attach(ballView.getContext(), true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int xRawX = (int) event.getRawX();
            int xRawY = (int) event.getRawY();
            int offX = xRawX - lastRawX;
            int offY = xRawY - lastRawY;
            // Distance counts from the down point, so once slop is passed every move applies its
            // delta. The last point advances even when the ball stays put, so a delta blocked
            // while the ball is far out of bounds is lost.
            int distance = Math.max(Math.abs(xRawX - downRawX), Math.abs(xRawY - downRawY));
            if (distance > touchSlop && !isFarOutOfBounds()) {
                ballView.scrollBy(offX, offY);

                int viewX = ballView.getViewX();
                int viewY = ballView.getViewLeft();
                ballView.setPosition(viewX, viewY);
            }

            lastRawX = xRawX;
            lastRawY = xRawY;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Set before the snap starts, so onSnapEnd knows the snap followed a release.
            released = true;
            ballView.attach(ballView.getContext(), false);
            snapToEdge();
        }
        return true;
    }


    @Override
    public void onSnapEnd() {
        if (!released) {
            return;
        }
        if (SdkCore.getInstance().getAccountWrapper().isDialogShowing()) {
            ballView.refresh();
        }
        released = false;
    }

    void stopAnimation() {
        animator.cancelSnap();
    }
}
