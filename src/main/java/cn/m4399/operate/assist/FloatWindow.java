/*
 * A floating button window that places itself next to a touch point and shows queued messages one
 * page at a time. enqueue shows a request at once when the hide timer is idle and starts a
 * 5-second countdown. Otherwise it appends the request to the queue. When the countdown ends, or
 * on a click, onIconClick takes the queue head, lays it out at the last touch position and
 * restarts the timer. With an empty queue it dismisses the window instead. Only updateLayout
 * attaches the view to the window manager, and viewAdded records this so later calls update the
 * view and dismissView can remove it.
 */
package cn.m4399.operate.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.provider.SdkCore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FloatWindow extends FabView implements ActivityWatcher.LayoutListener {
    /**
     * Extra pixels added to the touch size when detecting the edge region, so a point within
     * touchSize + 5 of an edge counts as near it.
     */
    private static final int MARGIN = 5;
    /**
     * Requests waiting behind the one held in content; the head becomes the next page in
     * onIconClick.
     */
    private final List<PendingItem> queue = new ArrayList<>();
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final HideTimer hideTimer = new HideTimer();
    /**
     * Chooses between addView and updateViewLayout in updateLayout, and guards removeViewImmediate
     * in dismissView.
     */
    private boolean viewAdded;
    private int screenWidth, screenHeight;
    /**
     * Last arguments to updateLayout, reused by onIconClick so each following page appears at the
     * same spot.
     */
    private int lastX, lastY, lastSize;

    FloatWindow(Context context) {
        super(context, FabView.createBuilder(context).getStyle());

        layoutParams = FloatWindowHelper.createLayoutParams(context);
        windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

        // Initial screen bounds; onViewSize replaces them later.
        Pair<Integer, Integer> screenSize = FloatWindowHelper.getUsableSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
    }

    /**
     * Detect which region the point is in: 3 near the top edge, 4 near the
     * bottom edge, 2 near the right edge, otherwise 1.
     *
     * @return Detected region.
     */
    private int edgeRegion(int x, int y, int iconSize) {
        int region;
        // Checks run top, bottom, right in that order, so a corner wins the top region: on a
        // 1080x1920 screen with iconSize 60, the point (1050, 30) is region 3, not 2; the left
        // edge has no region of its own and falls into 1.
        if (y <= iconSize) {
            region = 3;
        } else if (y >= screenHeight - iconSize) {
            region = 4;
        } else if (x >= screenWidth - iconSize) {
            region = 2;
        } else {
            region = 1;
        }

        return region;
    }

    @Override
    int getPageIndex() {
        // Counts the queued items one by one, so the result equals the queue size and leaves out
        // the page held in content: one shown page and two queued gives 2.
        int idx = 0;
        for (PendingItem pos : queue) {
            ++idx;
        }
        return idx;
    }

    /**
     * Put the float button as much as maximum near by the touching point.
     */
    void updateLayout(int touchX, int touchY, int touchSize) {
        if (content == null) return;

        int offsetX, offsetY;
        // Left inset used below, non-zero only when a navigation bar height is reported and the
        // account callback says the screen is not portrait.
        int statusBarHeight = StatusBarHelper.getNavBarHeight() != 0
                && !OperateSdk4.getInstance().getAccountCallback().isPortrait()
                ? StatusBarHelper.getStatusBarHeight((Context) SdkCore.getInstance().getActivity())
                : 0;
        // save original position.
        lastX = touchX;
        lastY = touchY;
        lastSize = touchSize;
        // Placement uses the style width, while region detection uses the touch size plus MARGIN.
        int iconSize = style.dimens.width;
        // Detect which edge region the float button will be displayed in.
        int detectedRegion = edgeRegion(touchX, touchY, touchSize + MARGIN);
        switch (detectedRegion) {
            case 1:
                // right of the touching point
                anchor.setPivot(0.5f, 0.5f);
                offsetX = touchX + touchSize;
                // The button is centred vertically on the touch area: touchY 500, touchSize 40 and
                // measureWidth 60 give 500 + 20 - 30 = 490.
                offsetY = touchY + touchSize / 2 - measureWidth() / 2;
                break;
            case 2:
                // left of the touching point, near the right edge
                anchor.setPivot(0.5f, 0.5f);
                offsetX = touchX - iconSize;
                offsetY = touchY + touchSize / 2 - measureWidth() / 2;
                break;
            case 3: {
                // below the touching point, near the top edge
                int xx = touchX + touchSize / 2;
                int yy = touchY + touchSize;
                //  Only FAR left region show half icon.
                if (xx < statusBarHeight + iconSize / 2) {
                    int gap = xx - statusBarHeight;
                    // The pivot is gap / iconSize but never less than 1.5 edge sizes: with no
                    // inset, edgeSize 10 and iconSize 60, xx 20 gives 20/60, while xx 10 gives
                    // 15/60.
                    if (gap < style.dimens.edgeSize * 3f / 2) {
                        anchor.setPivot(3f / 2 * style.dimens.edgeSize / iconSize, 0);
                    } else {
                        anchor.setPivot(gap * 1f / iconSize, 0);
                    }
                    offsetX = 0;
                } else if (xx <= screenWidth - iconSize / 2) {
                    anchor.setPivot(0.5f, 0.5f);
                    offsetX = xx - iconSize / 2;
                } else {
                    // shift the pivot if touching point is at right side.
                    float ratio = 1f - (screenWidth - xx) * 1f / iconSize;
                    // On a 1080-wide screen with iconSize 60, xx 1070 gives ratio 1 - 10/60, about
                    // 0.83, and offsetX 1020.
                    anchor.setPivot(ratio, ratio);
                    offsetX = screenWidth - iconSize;
                }
                offsetY = yy;
                break;
            }
            case 4:
            default:
                // above the touching point, near the bottom edge
                int xx = touchX + touchSize / 2;
                // Same horizontal rules as the top case, but the button sits a full measured width
                // above the touch point.
                int yy = touchY - measureWidth();
                // Only FAR left region show half icon.
                if (xx < statusBarHeight + iconSize / 2) {
                    int gap = xx - statusBarHeight;
                    if (gap < style.dimens.edgeSize * 3f / 2) {
                        anchor.setPivot(3f / 2 * style.dimens.edgeSize / iconSize, 0);
                    } else {
                        anchor.setPivot(gap * 1f / iconSize, 0);
                    }
                    offsetX = 0;
                } else if (xx <= screenWidth - iconSize / 2) {
                    anchor.setPivot(0.5f, 0.5f);
                    offsetX = xx - iconSize / 2;
                } else {
                    // shift the pivot if touching point is at right side.
                    float ratio = 1f - (screenWidth - xx) * 1f / iconSize;
                    anchor.setPivot(ratio, ratio);
                    offsetX = screenWidth - iconSize;
                }
                offsetY = yy;
                break;
        }

        anchor.setAnchor(detectedRegion, style.dimens.edgeSize);
        layoutParams.x = offsetX;
        layoutParams.y = offsetY;
        // LayoutParams.x apply from left always, so move the icon to the
        // inscribe area to do not expose the icon.
        if (layoutParams.x < statusBarHeight) {
            layoutParams.x = statusBarHeight;
        }

        requestLayout();

        // The first call adds the view and later calls only move it; window manager errors are
        // printed and not rethrown.
        if (!viewAdded) {
            viewAdded = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * It gets some messages and targets from outside, and then display them in
     * order.
     */
    void enqueue(ActivityWatcherFactory.Options request, ActivityWatcherFactory.Action action) {
        // A null request is ignored and leaves the queue and timer unchanged.
        if (null == request) {
            return;
        }

        PendingItem message = new PendingItem(request, action);
        // Styling and measuring run for every request, including those that only go into the
        // queue.
        applyPageStyle();
        measureTextWidth(request, style.dimens);
        applyContentStyle();
        measureContent(request, paint, style.dimens);

        // An idle timer means no page is showing, so the request becomes content at once; a queued
        // item gets its listener only when onIconClick shows it.
        if (hideTimer.isFinished()) {
            setListener(action);
            content = request;
            hideTimer.startTimer();
        } else {
            queue.add(message);
        }
    }

    @Override
    void setPopEnabled(boolean fromUser) {
        super.setPopEnabled(fromUser);

        // When the current page has a close button, queued pages without one are dropped before
        // advancing to the next page.
        if (content.showClose) {
            Iterator<PendingItem> itor = queue.iterator();
            while (itor.hasNext()) {
                PendingItem message = itor.next();
                if (!message.request.showClose) {
                    itor.remove();
                }
            }
        }

        onIconClick(false);
    }

    /**
     * Dismiss the whole view.
     */
    void dismissView() {
        // Stopping the timer sets it back to finished, so the next enqueue shows its request
        // immediately.
        content = null;

        hideTimer.stopTimer();
        queue.clear();

        if (viewAdded) {
            viewAdded = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Resets content, timer and queue like dismissView, but leaves the view attached to the
     * window.
     */
    void clear() {
        content = null;

        hideTimer.stopTimer();
        queue.clear();
    }

    @Override
    boolean isDismissed() {
        // content must be non-null here; after dismissView or clear it is null.
        return !content.showClose || !hasIcon();
    }

    @Override
    public void onViewSize(int w, int h) {
        // The new bounds take effect on the next updateLayout.
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Switch to next page.
     * <p>
     * Remove the head of the queue automatically, so switch is just to show
     * next page if any.
     */
    @Override
    void onIconClick(boolean forceClose) {
        super.onIconClick(forceClose);

        // Also reached from HideTimer.onFinish, so each page stays for 5 seconds unless clicked
        // first.
        if (!queue.isEmpty()) {
            PendingItem nextPage = queue.get(0);
            queue.remove(0);

            content = nextPage.request;
            setListener(nextPage.callback);

            updateLayout(lastX, lastY, lastSize);

            // Restart the hide timer for the next page.
            hideTimer.stopTimer();
            hideTimer.startTimer();

            invalidate();
        } else {
            dismissView();
        }
    }

    @Override
    boolean hasIcon() {
        return getPageIndex() > 0;
    }

    /**
     * Pairs a request with its action; the action becomes the listener once the item is shown.
     */
    final class PendingItem {
        ActivityWatcherFactory.Options request;
        ActivityWatcherFactory.Action callback;

        PendingItem(ActivityWatcherFactory.Options request, ActivityWatcherFactory.Action callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    /**
     * finished is true while no countdown runs; ticks are ignored and only the end of the 5-second
     * countdown matters.
     */
    private class HideTimer extends CountDownTimer {
        private boolean finished = true;

        HideTimer() {
            super(5000, 1000);
        }

        void startTimer() {
            finished = false;
            start();
        }

        @Override
        public void onFinish() {
            // Marked finished first; onIconClick then either restarts the timer for the next page
            // or dismisses the view.
            finished = true;
            onIconClick(false);
        }

        @Override
        public void onTick(long l) {
        }

        boolean isFinished() {
            return finished;
        }

        void stopTimer() {
            finished = true;
            cancel();
        }
    }
}
