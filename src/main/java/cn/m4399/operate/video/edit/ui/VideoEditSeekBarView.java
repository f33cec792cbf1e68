/*
 * A video trimming bar. A horizontal scroll view carries a thumbnail strip with a two-handle
 * selection slider on top of it, and a marker button marks the current time. Times are in
 * milliseconds and map linearly onto the strip's width, starting at minTime. Handle and marker
 * positions are not stored; they are read back from layout params and on-screen locations.
 * setRange stores the range and sets pendingUpdate, and the next onLayout, once widths are known,
 * places the handles at the range ends and seeks to the start. Scrolling or dragging updates the
 * time text and reports the current time to the listener.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceHelper2;

import java.util.Locale;

public class VideoEditSeekBarView extends LinearLayout {
    /**
     * The strip can grow to at most this many scroll-view widths. MAX_ZOOM is the duration in
     * milliseconds that exactly fills one width.
     */
    private static final float MAX_ZOOM_FACTOR = 10;
    private static final float MAX_ZOOM = (MAX_ZOOM_FACTOR * 1000);

    /**
     * Set by setRange and cleared by onLayout, so that slider placement waits until the views have
     * real widths.
     */
    private boolean pendingUpdate = false;

    private OnChangedListener onChangedListener;
    private int minTime;
    private int duration;
    private int minSpan;
    private Button currentButton;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View sliderView;
    private FrameLayout sliderStart;
    private FrameLayout sliderEnd;
    private TextView timeText;
    private FrameLayout contentLayout;
    private VideoEditHorizontalScrollView scrollView;
    private RelativeLayout sliderLayout;

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * The scroll view's ignore-next-scroll flag is set before scrollBy, and the listener is
     * notified directly, so this programmatic scroll produces one notification with the caller's
     * fromUser value.
     */
    private void scrollAndNotify(int pixel, boolean fromUser) {
        scrollView.setIgnoreNextScroll(true);
        scrollView.scrollBy(pixel, 0);
        notifyChanged(fromUser);
    }

    private void notifyChanged(boolean fromUser) {
        int currentTime = getCurrentTime();
        updateTimeText();
        if (onChangedListener != null) {
            onChangedListener.onChanged(currentTime, fromUser);
        }
    }

    /**
     * A positive delta drags the start handle right. The right edge (leftMargin + width) stays
     * fixed. For example, with width 500, margin 0 and delta 100, the width is clamped to 400, the
     * margin becomes 100 and the width is recomputed as 500 + 0 - 100 = 400.
     */
    private void moveSliderStart(int delta) {
        final int sliderWidth = sliderView.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        int limitedSliderWidth = clampX(sliderWidth - delta);
        int marginStart = clampStart(params.leftMargin + sliderWidth - limitedSliderWidth);
        params.width = sliderWidth + params.leftMargin - marginStart;
        params.leftMargin = marginStart;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Start and left margins are kept equal so the handle does not jump on layouts that
            // honor marginStart.
            params.setMarginStart(marginStart);
        }
        sliderView.setLayoutParams(params);
        updateTimeText();
    }

    private void setSliderLayoutWidth(int duration) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sliderLayout.getLayoutParams();
        params.width = timeToWidth(duration);
        sliderLayout.setLayoutParams(params);
    }

    /**
     * The result is the duration that fills one scroll width. For 60000 ms, the factor is 6 and
     * the scale is 10000, so the strip is 6 widths wide. For 5000 ms, the scale stays 10000,
     * giving half a width. For 200000 ms, the factor caps at 10, giving a scale of 20000 and still
     * 10 widths.
     */
    private float computeScale(int duration) {
        float baseFactor = Math.max(duration / MAX_ZOOM, 1f);
        float factor = Math.min(baseFactor, MAX_ZOOM_FACTOR);
        return Math.max(duration / factor, MAX_ZOOM);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResourceHelper2.getLayout("m4399_ope_video_edit_view"), this, true);
        scrollView = findViewById(ResourceHelper2.getId("m4399_ope_id_hsv_layout"));
        contentLayout = findViewById(ResourceHelper2.getId("m4399_ope_id_fl_layout"));
        sliderLayout = findViewById(ResourceHelper2.getId("m4333_ope_id_rl_layout"));
        timeText = findViewById(ResourceHelper2.getId("m4399_ope_id_tv_time_text"));
        snapshotView = findViewById(ResourceHelper2.getId("m4399_ope_id_sbsv_snapshot"));
        sliderView = findViewById(ResourceHelper2.getId("m4399_ope_id_v_slider"));
        sliderStart = findViewById(ResourceHelper2.getId("m4399_ope_id_fl_slider_start"));
        sliderEnd = findViewById(ResourceHelper2.getId("m4399_ope_id_fl_slider_end"));
        currentButton = findViewById(ResourceHelper2.getId("m4399_ope_id_btn_slider_current"));

        // The start handle adjusts the slider's margin and width while the finger moves. On
        // release, the current marker scrolls to the handle's inner edge.
        sliderStart.setOnTouchListener(new DragTouchListener() {
            @Override
            protected void onDrag(float dx, float dy) {
                if (dx != 0) {
                    moveSliderStart((int) dx);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This stops the scroll view from taking over the drag as a scroll.
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The jump to the handle is deferred with post rather than done inside the
                    // touch callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int d = getStartD() - getCurrentD();
                            scrollAndNotify(d, true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });

        sliderEnd.setOnTouchListener(new DragTouchListener() {
            @Override
            protected void onDrag(float dx, float dy) {
                if (dx != 0) {
                    moveSliderEnd((int) dx);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int d = getEndD() - getCurrentD();
                            scrollAndNotify(d, true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });

        // Any scroll that would carry the marker outside the selected range is pushed back to the
        // nearest handle. For example, with start at 100 px, end at 400 px and the marker at 90
        // px, the adjustment is 10 px. Scrolls that stay in range report the new time as
        // user-driven.
        scrollView.setOnScrollChangeListener(new VideoEditHorizontalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrolled(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int adjust = 0;
                int current = getCurrentD();
                int start = getStartD();
                int end = getEndD();
                int newCurrent = current + (scrollX - oldScrollX);

                // Keep the current position inside the selected range
                if (newCurrent < start) {
                    adjust = start - current;
                } else if (newCurrent > end) {
                    adjust = end - current;
                }
                if (adjust != 0) {
                    VideoEditSeekBarView.this.scrollView.smoothScrollTo(scrollX + adjust, scrollY);
                    VideoEditSeekBarView.this.scrollView.smoothScrollTo(scrollX + adjust, scrollY);
                } else {
                    notifyChanged(true);
                }
            }
        });
    }

    /**
     * The slider width, handles included, is kept between the width of minSpan plus the handles
     * and the full strip plus the handles.
     */
    private int clampX(int w) {
        int padding = sliderStart.getWidth() + sliderEnd.getWidth();
        int wMin = padding + durationToPixel(minSpan);
        int wMax = padding + snapshotView.getWidth();

        return Math.min(Math.max(w, wMin), wMax);
    }

    /**
     * The marker's offset from the strip's left edge is measured on screen, so it changes as the
     * scroll view scrolls.
     */
    private int getCurrentD() {
        int[] posS = new int[2];
        snapshotView.getLocationOnScreen(posS);
        int[] posC = new int[2];
        currentButton.getLocationOnScreen(posC);

        return posC[0] - posS[0];
    }

    /**
     * This is the end handle's inner (left) edge, relative to the strip's left edge.
     */
    private int getEndD() {
        RelativeLayout.LayoutParams sliderLayoutParams = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapLayoutParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        int sliderEndX = sliderLayoutParams.leftMargin + sliderView.getWidth() - sliderEnd.getWidth();

        return sliderEndX - snapLayoutParams.leftMargin;
    }

    /**
     * This is the start handle's inner (right) edge, relative to the strip's left edge.
     */
    private int getStartD() {
        RelativeLayout.LayoutParams sliderLayoutParams = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapLayoutParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        int sliderStartX = sliderLayoutParams.leftMargin + sliderStart.getWidth();

        return sliderStartX - snapLayoutParams.leftMargin;
    }

    /**
     * This keeps the start handle's inner edge from going left of the strip's left edge.
     */
    private int clampStart(int w) {
        RelativeLayout.LayoutParams snapLayoutParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        final int minStartD = 0 - sliderStart.getWidth();

        return Math.max(w, minStartD + snapLayoutParams.leftMargin);
    }

    /**
     * A positive value widens the slider to the right. The left margin is untouched, so only the
     * end handle moves.
     */
    private void moveSliderEnd(int initValue) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        params.width = clampX(sliderView.getWidth() + initValue);
        sliderView.setLayoutParams(params);
        updateTimeText();
    }

    /**
     * The strip width is a multiple of the visible width, less the handles, from computeScale. The
     * handle widths are added back so the slider layout can hold both handles at the strip's ends.
     */
    private int timeToWidth(int duration) {
        int startW = sliderStart.getWidth();
        int endW = sliderEnd.getWidth();
        float scale = computeScale(duration);
        float factor = duration / scale;
        int scrollViewWidth = scrollView.getWidth();
        int snapWidth = scrollViewWidth - startW - endW;

        return (int) (factor * snapWidth) + startW + endW;
    }

    /**
     * The order matters: setEndTime rejects times before getStartTime, so the start handle is
     * placed first.
     */
    private void refreshSliders() {
        setStartTime(minTime);
        setEndTime(minTime + duration);
        seekTo(minTime);
        snapshotView.startExtraction();
        updateTimeText();
    }

    private int timeToPixel(int time) {
        return durationToPixel(time - minTime);
    }

    /**
     * Pixels map linearly onto the range. With a 1000 px strip and a 60000 ms duration, pixel 250
     * maps to minTime + 15000.
     */
    private int pixelToTime(int pixel) {
        float factor = (float) pixel / snapshotView.getWidth();
        return minTime + (int) (factor * duration);
    }

    private int durationToPixel(int duration) {
        float factor = (float) duration / this.duration;

        return (int) (factor * snapshotView.getWidth());
    }

    /**
     * The slider is reset to its minimum width at the left edge. refreshSliders later widens it to
     * the full range.
     */
    private void resetSlider() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();

        params.leftMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(0);
        }
        params.width = clampX(0);
        sliderView.setLayoutParams(params);
    }

    @NonNull
    private String formatTime(int time) {
        int second = Math.round(time / 1000.f);
        int minute = second / 60;
        int hour = minute / 60;
        int restMinute = minute % 60;
        int restSecond = second % 60;

        if (hour > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hour, restMinute, restSecond);
        }
        return String.format(Locale.CHINA, "%02d:%02d", restMinute, restSecond);
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        int startTime = getStartTime();
        int total = getEndTime() - startTime;
        // The current time is shown relative to the selection start and clamped to 0..total, so a
        // marker outside the handles never shows a negative or overlong value.
        int current = Math.min(Math.max(getCurrentTime() - startTime, 0), total);
        timeText.setText(formatTime(current) + "/" + formatTime(total));
    }

    public int getCurrentTime() {
        return pixelToTime(getCurrentD());
    }

    /**
     * Times outside minTime..minTime+duration are ignored. Otherwise the view scrolls by the pixel
     * gap between the target and the marker and reports the change as not from the user.
     */
    public void seekTo(final int time) {
        if ((time < minTime) || (time > minTime + duration)) {
            return;
        }

        int distance = timeToPixel(time) - getCurrentD();
        scrollAndNotify(distance, false);
    }

    /**
     * minSpan is always updated. A change of minTime or duration resets the slider, resizes the
     * strip, restarts the snapshot range and defers handle placement to the next layout.
     */
    public void setRange(int minTime, int duration, int minSpan) {
        this.minSpan = minSpan;

        if (minTime != this.minTime || duration != this.duration) {
            this.minTime = minTime;
            this.duration = duration;
            resetSlider();
            setSliderLayoutWidth(duration);

            pendingUpdate = true;
            snapshotView.setRange(minTime, duration);
        }
    }

    @Nullable
    public OnChangedListener getOnChangedListener() {
        return onChangedListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Half the view width of padding on each side lets either end of the strip scroll under
        // the middle of the view.
        int padding = (r - l) / 2;
        contentLayout.setPadding(padding, 0, padding, 0);
        super.onLayout(changed, l, t, r, b);

        if (pendingUpdate) {
            refreshSliders();
            pendingUpdate = false;
        } else {
            updateTimeText();
        }
    }

    public void setOnChangedListener(@Nullable OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setPath(@NonNull String path) {
        snapshotView.setPath(path);
    }

    public int getStartTime() {
        return pixelToTime(getStartD());
    }

    /**
     * The time must lie between minTime and the current end time. The start handle moves by the
     * pixel gap to the target.
     */
    public void setStartTime(int startTime) {
        if ((startTime < minTime) || (startTime > getEndTime())) {
            return;
        }

        int endD = getStartD();
        int startD = timeToPixel(startTime);
        int distance = startD - endD;

        moveSliderStart(distance);
    }

    public int getEndTime() {
        return pixelToTime(getEndD());
    }

    /**
     * The time must lie between the current start time and the range end. The end handle moves by
     * the pixel gap to the target.
     */
    public void setEndTime(int endTime) {
        if ((endTime < getStartTime()) || (endTime > minTime + duration)) {
            return;
        }

        int endD = getEndD();
        int startD = timeToPixel(endTime);
        int distance = startD - endD;

        moveSliderEnd(distance);
    }

    /**
     * The comparison uses the time computed back from the handle's pixel position, so it depends
     * on that integer conversion.
     */
    public boolean isEndTrimmed() {
        return getEndTime() != (minTime + duration);
    }

    public boolean isStartTrimmed() {
        return getStartTime() != minTime;
    }

    public interface OnChangedListener {
        /**
         * 拖动条位置更新
         */
        void onChanged(int time, boolean fromUser);
    }

    /**
     * Deltas use raw screen coordinates, so moving the touched handle does not shift its own
     * reference point. DOWN records the start position, and each MOVE reports the change since the
     * last event. UP and other actions return without updating the stored position.
     */
    private abstract static class DragTouchListener implements View.OnTouchListener {
        private float lastRawX;
        private float lastRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float nowRawX = event.getRawX();
            float nowRawY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = nowRawX - lastRawX;
                    float dy = nowRawY - lastRawY;

                    if (dx != 0 || dy != 0) {
                        onDrag(dx, dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    return true;
            }
            lastRawX = nowRawX;
            lastRawY = nowRawY;

            return true;
        }

        protected abstract void onDrag(float dx, float dy);
    }
}
