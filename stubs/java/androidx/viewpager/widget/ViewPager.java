// Stands in for androidx.viewpager.widget.ViewPager: a row of adapter pages, one page wide, swiped by touch.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Nothing here takes or applies a transformer; androidx calls the one set through
     * setPageTransformer on each page as it scrolls.
     */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private OnPageChangeListener listener;
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private Object[] items = new Object[0];
    private int currentItem;
    private int offscreenPageLimit = 1;
    private int scrollState = SCROLL_STATE_IDLE;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) this.adapter.destroyItem(this, i, items[i]);
            }
        }
        this.adapter = adapter;
        items = new Object[adapter == null ? 0 : adapter.getCount()];
        currentItem = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || items.length == 0) return;
        item = Math.max(0, Math.min(item, items.length - 1));
        selectPage(item);
        settleTo(item);
    }

    /** Keeps the pages within the offscreen limit of the current one, and only those. */
    private void populate() {
        for (int i = 0; i < items.length; i++) {
            boolean keep = Math.abs(i - currentItem) <= offscreenPageLimit;
            if (keep && items[i] == null) {
                items[i] = adapter.instantiateItem(this, i);
            } else if (!keep && items[i] != null) {
                adapter.destroyItem(this, i, items[i]);
                items[i] = null;
            }
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && adapter.isViewFromObject(child, items[i])) return i;
        }
        return -1;
    }

    private void selectPage(int item) {
        if (item == currentItem) return;
        currentItem = item;
        populate();
        for (OnPageChangeListener l : allListeners()) l.onPageSelected(item);
    }

    private void settleTo(int item) {
        int dx = item * pageWidth() - getScrollX();
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, 100 + Math.abs(dx)));
        postInvalidateOnAnimation();
    }

    private void setScrollState(int state) {
        if (scrollState == state) return;
        scrollState = state;
        for (OnPageChangeListener l : allListeners()) l.onPageScrollStateChanged(state);
    }

    /**
     * The listener from setOnPageChangeListener is called last here; androidx calls it before the
     * added ones.
     */
    private List<OnPageChangeListener> allListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (listener != null) all.add(listener);
        return all;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = pageWidth();
        if (width <= 0) return;
        int position = l / width;
        int pixels = l - position * width;
        for (OnPageChangeListener listener : allListeners()) {
            listener.onPageScrolled(position, (float) pixels / width, pixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(childWidth, getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Under wrap_content the height follows the tallest page; androidx ignores the pages and
        // takes the height that the spec offers.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0) continue;
            int left = getPaddingLeft() + position * width;
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
        }
        if (scrollState == SCROLL_STATE_IDLE) scrollTo(currentItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            if (scrollState == SCROLL_STATE_SETTLING) {
                scroller.abortAnimation();
                setScrollState(SCROLL_STATE_DRAGGING);
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            lastX = ev.getX();
            setScrollState(SCROLL_STATE_DRAGGING);
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || items.length == 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(ev.getX() - downX) > touchSlop) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int max = (items.length - 1) * pageWidth();
                    int x = (int) Math.max(0, Math.min(max, getScrollX() + lastX - ev.getX()));
                    scrollTo(x, 0);
                }
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            // A cancel chooses a page just as an up does; androidx returns a cancelled drag to the
            // current page.
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                int width = Math.max(1, pageWidth());
                // The nearer page wins, so a width of 1000 and a scroll of 2550 give round(2.55) =
                // 3; androidx turns the page only after at least 60 percent of a page of drag.
                int target = Math.round((float) getScrollX() / width);
                // A fling picks the page on its side at any drag length, here 2 + 1 = 3 when the
                // fling is leftward and 2 otherwise; androidx also requires a minimum drag
                // distance.
                if (Math.abs(velocity) > minFlingVelocity) {
                    target = getScrollX() / width + (velocity < 0 ? 1 : 0);
                }
                target = Math.max(0, Math.min(target, items.length - 1));
                velocityTracker.recycle();
                velocityTracker = null;
                selectPage(target);
                settleTo(target);
                break;
            default:
                break;
        }
        return true;
    }
}
