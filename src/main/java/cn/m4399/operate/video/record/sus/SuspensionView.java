/*
 * Draws and drives a floating recording control: a rounded panel showing elapsed time and a run
 * button, which collapses into a stop or menu state, or in compact mode shows a spinning edit
 * icon. createPanel builds a State holding pixel geometry and drawables, which onDraw and the draw
 * helpers read. A one-second scheduler started by startTimer updates the time text, and checkState
 * turns a tap x into result codes 1 to 4 for the callback. ObjectAnimators call the setProgress,
 * setScale, setExpand and setRotate setters by property name to animate the expand sequence and
 * the spinner.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制时的悬浮控件。
 */
@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    /**
     * Compact mode keeps the narrow 68 dp width and draws the menu button plus the icon or expand
     * animation instead of the time text.
     */
    private final boolean compact;
    private final Paint paint;
    private int seconds = 0;
    /**
     * animating blocks checkState from the moment the expand animation starts until startSpinner
     * clears it; expanded selects the stop or menu layout and the 68 dp width.
     */
    private boolean animating, expanded;

    // 控制录制进度
    private int progress;
    /**
     * scale widens the highlight leftwards from the ring; lastRotation is the angle of the last
     * redraw, used by setRotate to throttle invalidation.
     */
    private float scale, rotation, lastRotation;
    /**
     * Extra pixels added to each side of the save button and its text size; 0 and -1 mean nothing
     * is drawn, and -1 also collapses the view.
     */
    private float expandProgress;
    private ObjectAnimator rotateAnimator;
    private ScheduledExecutorService scheduler;
    private State state;

    SuspensionView(Context cxt, State state, boolean compact) {
        super(cxt);
        this.compact = compact;
        this.state = state;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setColor(Color.WHITE);
    }

    /**
     * Collapsed shows only the rotating edit icon; expanded layers the progress ring, the
     * highlight, then the save button, so each is painted over the one before.
     */
    private void drawFrame(Canvas canvas) {
        if (!expanded) {
            drawEditIcon(canvas);
        } else {
            drawProgress(canvas);
            drawHighlight(canvas);
            drawSaveLabel(canvas);
        }
    }

    /**
     * Switches to the expanded layout, and requestLayout makes onMeasure shrink the width to 68
     * dp. It stops the timer so seconds freezes, then reports event 76 with the duration in
     * milliseconds, e.g. 12 s gives 12000.
     */
    private void stopRecording() {
        expanded = true;
        requestLayout();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("duration", seconds * 1000L);
            ClickEventReporter.reportEvent(76,
                    String.valueOf(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the end values 0 and 101 of the 0 to 101 progress animation, so the ring shows only
     * while the animation runs.
     */
    private void drawProgress(Canvas canvas) {
        if (progress == 0 || progress == 101) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ResourceHelper2.dpToPx(2));
        paint.setColor(getResources().getColor(
                ResourceHelper2.colorId("m4399_color_primary")));
        RectF rectF = state.layout.ring;
        int radius = (int) ((rectF.right - rectF.left) / 2);
        // Here + binds tighter than >>, so the y centre is (height + margin) / 2, the middle of
        // the measured view.
        canvas.drawCircle(rectF.left + radius,
                (state.layout.height + state.layout.margin) >> 1, radius, paint);

        // 进度
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources()
                .getColor(ResourceHelper2.colorId("m4399_ope_color_ffffff")));
        // Starts at 90 degrees, the bottom of the circle in Android's clockwise angles; progress
        // 50 sweeps 50 * 360 / 100 = 180 degrees.
        canvas.drawArc(state.layout.ring, 90, progress * 360.0F / 100, false,
                paint);

        String label = ((progress * 100) / 100) + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(9 * state.layout.density);
        paint.getFontMetrics(state.drawing.fontMetrics);
        // ascent is negative and descent positive, so this is the offset from the baseline to the
        // text's middle; subtracting it centres the text vertically on the given y.
        float baseLine =
                (state.drawing.fontMetrics.descent + state.drawing.fontMetrics.ascent)
                        / 2;
        canvas.drawText(label, rectF.left + radius, rectF.top + radius - baseLine, paint);
    }

    private void drawSaveLabel(Canvas canvas) {
        if (expandProgress == 0 || expandProgress == -1) {
            return;
        }

        // When the expand phase runs, the highlight is cleared once scale reached its final value,
        // so drawHighlight stops painting it.
        if (scale == state.layout.menuBounds.bottom) {
            scale = 0;
        }

        // 按钮背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(
                    ResourceHelper2.colorId("m4399_color_primary")));
            // The button grows outwards by expandProgress on every side of the background
            // rectangle, e.g. margin 8 px and expandProgress 4 px move the left edge to 4 px.
            canvas.drawRoundRect(state.layout.margin - expandProgress,
                    state.layout.margin - expandProgress,
                    state.layout.width + expandProgress,
                    state.layout.height + expandProgress, state.layout.cornerRadius,
                    state.layout.cornerRadius, paint);
        }
        // 按钮文字
        paint.setColor(Color.WHITE);
        paint.setTextSize(state.layout.textSize + expandProgress);
        paint.getFontMetrics(state.drawing.fontMetrics);
        float baseLine =
                (state.drawing.fontMetrics.descent + state.drawing.fontMetrics.ascent)
                        / 2;
        canvas.drawText(ResourceHelper2.getString(ResourceHelper2.stringId(
                // 保存
                "m4399_record_suspension_dialog_anim_save")),
                state.layout.width + state.layout.margin >> 1,
                (state.layout.height + state.layout.margin >> 1) - baseLine, paint);
    }

    private void drawEditIcon(Canvas canvas) {
        // Rotates the bitmap about a pivot taken from half the icon's width, then moves it to the
        // stop button's top-left corner.
        state.drawing.matrix
                .setRotate(rotation, state.layout.centerX, state.layout.centerX);
        state.drawing.matrix
                .postTranslate(state.layout.stopBounds.left, state.layout.stopBounds.top);
        canvas.drawBitmap(state.drawing.editIcon, state.drawing.matrix, null);
    }

    /**
     * The three 1 s steps run one after another through the setters named by the property strings:
     * the ring fills to 101, the highlight widens to menuBounds.bottom, and the button swells to
     * margin and then ends at -1, which collapses the view in setExpand.
     */
    private void startExpandAnimation() {
        AnimatorSet set = state.drawing.animator;
        set.playSequentially(
                // 先绘制进度，然后展开高亮框，最后展开按钮
                ObjectAnimator.ofInt(this, "progress",
                        new int[] { 0, 101 }).setDuration(1000),
                ObjectAnimator.ofFloat(this, "scale", 0,
                        state.layout.menuBounds.bottom).setDuration(1000),
                ObjectAnimator.ofFloat(this, "expand", 0, state.layout.margin,
                        -1).setDuration(1000));

        // Start to animate
        set.start();
    }

    /**
     * Draws a rounded rectangle that extends left from the ring by scale pixels while keeping the
     * ring's right, top and bottom edges.
     */
    private void drawHighlight(Canvas canvas) {
        if (scale == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(
                ResourceHelper2.colorId("m4399_color_primary")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(state.layout.ring.left - scale, state.layout.ring.top,
                    state.layout.ring.right, state.layout.ring.bottom,
                    state.layout.cornerRadius, state.layout.cornerRadius, paint);
        }
    }

    /**
     * Builds a new State in pixels and assigns it to this view as well, then gives the same State
     * to a DraggableSuspensionView built with the same compact flag.
     */
    public DraggableSuspensionView createPanel() {
        // Init the layout related parameters.
        Context cxt = SdkCore.getInstance().getActivity();
        state = new State();
        // Converts 1 sp into pixels with the display's scaling, so textSize is 12 sp in pixels.
        state.layout.density = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                        cxt.getResources().getDisplayMetrics());
        state.layout.textSize = 12 * state.layout.density;
        paint.setTextSize(state.layout.textSize);
        state.layout.width = ResourceHelper2.dpToPx(74);
        state.layout.height = ResourceHelper2.dpToPx(36);
        state.layout.cornerRadius = ResourceHelper2.dpToPx(24);
        state.layout.iconWidth = ResourceHelper2.dpToPx(28);
        state.layout.margin = ResourceHelper2.dpToPx(4);
        state.layout.menuBounds = new Rect(ResourceHelper2.dpToPx(10),
                ResourceHelper2.dpToPx(8), ResourceHelper2.dpToPx(34),
                ResourceHelper2.dpToPx(32));
        state.layout.stopBounds = new Rect(ResourceHelper2.dpToPx(40),
                ResourceHelper2.dpToPx(8), ResourceHelper2.dpToPx(64),
                ResourceHelper2.dpToPx(32));
        state.layout.ring = new RectF(new Rect(ResourceHelper2.dpToPx(36),
                ResourceHelper2.dpToPx(4), ResourceHelper2.dpToPx(68),
                ResourceHelper2.dpToPx(36)));
        // Index 0 is run, 1 is stop, 2 is menu; onDraw picks 0 or 1 by expanded. Bounds for run
        // are set in onDraw each time, because they depend on the width that onMeasure changes.
        state.drawing.buttons = new Drawable[] {
                ResourceHelper2.getDrawable(ResourceHelper2
                        .drawableId("m4399_record_sus_edit_run")),
                ResourceHelper2
                        .getDrawable(ResourceHelper2
                                .drawableId("m4399_record_sus_edit_stop")),
                ResourceHelper2
                        .getDrawable(ResourceHelper2
                                .drawableId("m4399_record_sus_menu_more")) };
        state.drawing.buttons[1].setBounds(state.layout.stopBounds);
        state.drawing.buttons[2].setBounds(state.layout.menuBounds);
        state.drawing.editIcon = BitmapFactory.decodeResource(
                getResources(),
                ResourceHelper2.drawableId("m4399_record_sus_edit"));
        // Half the bitmap width in pixels, used as the rotation pivot in drawEditIcon.
        state.layout.centerX = state.drawing.editIcon.getWidth() / 2;
        return new DraggableSuspensionView(cxt, state, compact);
    }

    /**
     * Maps a tap at x to a result: code 1 for the left half once expanded or in compact mode, code
     * 2 to start the compact expand animation, code 3 with the time text after stopping, or code 4
     * when the container is not in the suspended recording state.
     */
    public void checkState(int x, final ResponseCallback<Void> callback) {
        if (animating) {
            return;
        }

        RecordContainer container = RecordContainer.getInstance();
        if ((expanded || compact) && x < state.layout.width / 2) {
            // 点击左侧区域
            callback.onResult(new Result<Void>(1, true, String.valueOf(compact)));
            if (compact) {
                rotateAnimator.cancel();
            }
            return;
        }
        if (compact) {
            // Only a suspended recording expands in compact mode; it passes a prepared video path,
            // then sets animating so taps are ignored until startSpinner.
            if (!expanded && container.getState() == RecordContainer.STATE_RECORDING_SUSPENDED) {
                callback.onResult(new Result<Void>(2, true,
                        container.recordStorage.prepareVideoPath(false)));
                expanded = true;
                animating = true;
                startExpandAnimation();
            }
        } else {
            if (container.getState() == RecordContainer.STATE_RECORDING_SUSPENDED) {
                stopRecording();
                callback.onResult(new Result<Void>(3, true,
                        state.drawing.timeText));
            } else {
                callback.onResult(
                        new Result<Void>(4, true, ""));
            }
        }
    }

    /**
     * Paints the background, then either the compact frame or, in the full layout, the time text
     * with the run button or the menu button with the stop button.
     */
    @Override protected void onDraw(Canvas canvas) {
        // 背景框颜色保持不变
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(
                ResourceHelper2.colorId("m4399_ope_record_rect_bg")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(state.layout.margin, state.layout.margin,
                    state.layout.width, state.layout.height,
                    state.layout.cornerRadius, state.layout.cornerRadius, paint);
        }

        if (compact) {
            state.drawing.buttons[2].draw(canvas);
            drawFrame(canvas);
            return;
        }

        if (expanded) {
            state.drawing.buttons[2].draw(canvas);
        } else {
            paint.getFontMetrics(state.drawing.fontMetrics);
            paint.setColor(Color.WHITE);
            paint.setTextSize(state.layout.textSize);
            // 垂直居中
            float baseLine =
                    (state.drawing.fontMetrics.descent + state.drawing.fontMetrics.ascent)
                            / 2;
            if (seconds == 1) {
                invalidate();
            }
            canvas.drawText(state.drawing.timeText, ResourceHelper2.dpToPx(26),
                    (state.layout.height + state.layout.margin >> 1) - baseLine, paint);
            // Places the run button square against the right edge, with its top offset by margin
            // so it sits centred in the panel.
            state.drawing.buttons[0].setBounds(
                    state.layout.width - state.layout.iconWidth,
                    ((state.layout.height - state.layout.iconWidth) / 2)
                            + state.layout.margin,
                    state.layout.width - state.layout.margin,
                    (state.layout.height + state.layout.iconWidth) / 2);
        }
        state.drawing.buttons[expanded ? 1 : 0].draw(canvas);
    }

    /**
     * Ignores the measure specs: the size is always the current width and height plus margin, and
     * the width written here is what onDraw uses.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        state.layout.width = ResourceHelper2.dpToPx(expanded || compact ? 68 : 74);
        setMeasuredDimension(state.layout.width + state.layout.margin,
                state.layout.height + state.layout.margin);
    }

    @Keep
    @SuppressWarnings("unused")
    public void setExpand(float progress) {
        expandProgress = progress;
        if (progress == -1) {
            expanded = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    @Keep @SuppressWarnings("unused")
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Called by the spinner about 60 times per second or more; when the last drawn angle lies
     * between 0 and 335, angles up to 20 degrees past it skip the redraw, e.g. last 40 skips 55
     * but redraws at 61.
     */
    @Keep @SuppressWarnings("unused")
    public void setRotate(float rotation) {
        this.rotation = rotation;

        // 旋转变化不足时跳过重绘
        if (rotation != 0) {
            if (lastRotation > 0 && lastRotation < 335) {
                if (lastRotation + 20 >= rotation) {
                    return;
                }
            }
        }
        lastRotation = rotation;
        invalidate();
    }

    @Keep @SuppressWarnings("unused")
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    /**
     * Clears the animating guard and spins 0 to 360 degrees every 2 s at a constant rate,
     * repeating until cancelled by a left tap or by setExpand(-1).
     */
    public void startSpinner() {
        animating = false;

        rotateAnimator = ObjectAnimator
                .ofFloat(this, "rotate", 0, 360)
                .setDuration(2000);
        // use LinearInterpolator for rate constant.
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // infinitely
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);

        // go! spinner!
        rotateAnimator.start();
    }

    /**
     * Returns to the collapsed time display with a zero count; requestLayout restores the 74 dp
     * width when not compact.
     */
    public void reset() {
        expanded = false;
        seconds = 0;

        requestLayout();
        startTimer();
    }

    /**
     * Shuts down any earlier scheduler so only one timer counts seconds.
     */
    public void startTimer() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Runs on a background thread immediately and then once per second, so it must use
        // postInvalidate; the text shows the count before incrementing, so the first tick reads
        // zero seconds.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                state.drawing.timeText = RecordContainer
                        .getInstance().recordStorage
                                .formatDuration(seconds * 1000L);
                if (!expanded) {
                    postInvalidate();
                }
                // At 900 s, which is 15 minutes, it posts to the container's thread the controller
                // notice with code 5 and stopRecording, which shuts down this timer.
                if (seconds == 900) {
                    RecordContainer.getInstance().postDelayed(new Runnable() {
                        @Override public void run() {
                            // 通知控制器并停止录制
                            SuspensionController.getInstance()
                                    .onResult(5, "");
                            stopRecording();
                        }
                    }, 0);
                }
                seconds++;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Geometry and drawing resources shared between this view and the panel that createPanel
     * returns; all sizes are in pixels.
     */
    static class State {
        final Drawing drawing;
        final Layout2 layout;

        State() {
            layout = new Layout2();
            drawing = new Drawing();
        }

        static class Drawing {
            Drawable[] buttons;
            String timeText;
            Bitmap editIcon;
            // Reused to reduce a lot of duplicate setting.
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix matrix = new Matrix();
            AnimatorSet animator = new AnimatorSet();
        }

        static class Layout2 {
            RectF ring;
            // 背景高亮动画最大范围
            Rect menuBounds;
            Rect stopBounds;
            int width, height;
            float textSize;
            int iconWidth;
            int cornerRadius;
            float density;
            int margin;
            int centerX;
        }
    }
}
