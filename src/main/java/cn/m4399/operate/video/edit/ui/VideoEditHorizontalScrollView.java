/*
 * Horizontal scroll view that forwards each scroll change to a single listener, with a one-shot
 * flag that drops the next change. Setting the flag just before moving the view from code keeps
 * that one change from reaching the listener.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

public class VideoEditHorizontalScrollView extends HorizontalScrollView {

    private OnScrollChangeListener onScrollChangeListener;
    private boolean ignoreNextScroll;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The flag covers exactly one onScrollChanged call and is cleared nowhere else. If no scroll
     * follows, the next real scroll is swallowed instead.
     */
    public void setIgnoreNextScroll(boolean ignoreNextScroll) {
        this.ignoreNextScroll = ignoreNextScroll;
    }

    @Nullable
    public OnScrollChangeListener getOnScrollChangeListener() {
        return onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The flag is consumed even when no listener is set.
        if (ignoreNextScroll) {
            ignoreNextScroll = false;
        } else {
            if (onScrollChangeListener != null) {
                onScrollChangeListener.onScrolled(this, l, t, oldl, oldt);
            }
        }
    }

    public void setOnScrollChangeListener(@Nullable OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    /**
     * The listener receives the view together with its new and old scroll offsets.
     */
    public interface OnScrollChangeListener {
        void onScrolled(View scrollView, int x, int y, int oldx, int oldy);
    }
}
