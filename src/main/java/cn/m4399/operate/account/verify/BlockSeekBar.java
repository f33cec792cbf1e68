/*
 * Draws a horizontal slide track with a round thumb and reports drag positions to an
 * OnSeekListener. Internally, progress is the thumb's left edge in pixels. setMax sets a scale so
 * that values sent out through onProgress and taken in through setProgress are in the caller's
 * units. The first nonzero setProgress fixes fillStart, the rest position where the tip text
 * shows. A shared state field picks the colors and thumb image: dragging, success via showSuccess,
 * or error while animateTo runs, returning to idle when that animation ends.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResourceHelper2;
import androidx.core.content.ContextCompat;

/**
 * 底色: #DFF6ED
 * <p>
 * 拖动条宽度: 1dp # 圆角幅度: 4dp # #27c089
 * <p>
 * 滑块右侧余量: 9dp
 *
 * 文字: 12sp # #42000000
 */
public class BlockSeekBar extends View {
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_SUCCESS = 3;

    private final int padding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Bitmap startBitmap;
    private final Bitmap successBitmap;
    private final Bitmap failBitmap;
    private final int thumbRadius;
    private final String tipText;
    private final int cornerRadius;
    private final int strokeWidth;
    private OnSeekListener listener;
    private int progress = 0;
    private final int trackColor;
    private final int errorColor;
    private boolean touchable = true;
    private int width;
    private int state = STATE_IDLE;
    private int fillStart;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private final int height;
    private final int remainColor;
    private final int textColor;
    private final int strokeColor;
    private final int errorStrokeColor;
    private final int gap;
    private float scale = 1.0f;
    private boolean dragging = false;

    public BlockSeekBar(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public BlockSeekBar(Context context, AttributeSet set, int def) {
        super(context, set, def);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, metrics);
        // Three dp of horizontal inset; onDraw shifts the canvas by it and touch tests subtract
        // it.
        padding = (int) (3 * density);

        TypedArray typedArray = context.obtainStyledAttributes(set, new int[]{
                android.R.attr.layout_width, android.R.attr.layout_height});
        width = typedArray.getDimensionPixelSize(0, -1);
        height = typedArray.getDimensionPixelSize(1, -1);
        typedArray.recycle();

        trackColor = Color.parseColor("#DFF6ED");
        errorColor = Color.parseColor("#FFDEDA");
        remainColor = Color.parseColor("#F5F5F5");
        textColor = Color.parseColor("#42000000");
        strokeColor = Color.parseColor("#27c089");
        errorStrokeColor = Color.parseColor("#FF5B45");

        // Nine dp kept free at the right end of the remaining-track rectangle.
        gap = (int) (9 * density);
        tipText = context.getString(ResourceHelper2.getStringId("m4399_ope_verify_seek_tip"));
        strokeWidth = ResourceHelper2.dpToPx(1.0f);
        cornerRadius = ResourceHelper2.dpToPx(4.0f);

        Drawable startDrawable = ContextCompat.getDrawable(context,
                ResourceHelper2.getDrawableId("m4399_ope_block_captcha_bar_start"));
        Drawable successDrawable = ContextCompat.getDrawable(context,
                ResourceHelper2.getDrawableId("m4399_ope_block_captcha_bar_success"));
        Drawable failDrawable = ContextCompat.getDrawable(context,
                ResourceHelper2.getDrawableId("m4399_ope_block_captcha_bar_fail"));
        // Thumb diameter equals the layout height, so the thumb spans the whole bar height. The
        // thumb bitmaps are rendered once at that size.
        thumbRadius = height / 2;

        int thumbDiameter = thumbRadius * 2; // 直径.
        startBitmap = toBitmap(startDrawable, thumbDiameter, thumbDiameter);
        // Missing success or fail drawables fall back to the start bitmap.
        successBitmap = successDrawable == null ? startBitmap :
                toBitmap(successDrawable,thumbDiameter, thumbDiameter);
        failBitmap = failDrawable == null ? startBitmap :
                toBitmap(failDrawable, thumbDiameter, thumbDiameter);

        float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f, metrics);
        paint.setStrokeWidth(gap * 4); // 刻度线宽
        paint.setTextSize(12 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER); // 提示词居中.

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Any animated update, as from animateTo, paints the error colors and the fail
                // thumb. The end listener restores idle, and a cancel also triggers that end.
                state = STATE_ERROR;
                progress = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = STATE_IDLE;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_ERROR;
            }
        });
        animator.setDuration(300);
    }

    private static Bitmap toBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public void showSuccess() {
        state = STATE_SUCCESS;
        invalidate();
    }

    public void resetProgress(int p) {
        animator.cancel();
        setProgress(p);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // g is the vertical center used to place the thumb.
        final int g = getHeight() / 2;
        canvas.save();
        canvas.translate(padding, 0);

        paint.setColor(state == STATE_ERROR ? errorColor : trackColor);
        paint.setStyle(Paint.Style.FILL);

        int sdk = Build.VERSION.SDK_INT;
        // The filled part runs from fillStart to fillStart*2+progress on the translated canvas,
        // and the remaining part runs from fillStart+progress to width minus gap. Below API 21
        // plain rectangles are drawn, because the float drawRoundRect overload needs API 21.
        final int left = fillStart;

        if (sdk >= 21) {
            canvas.drawRoundRect(left, 0, left * 2 + progress, getHeight(), cornerRadius,
                    cornerRadius, paint);
        } else {
            canvas.drawRect(left, 0, left * 2 + progress, getHeight(), paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(state == STATE_ERROR ? errorStrokeColor : strokeColor);
        paint.setStrokeWidth(strokeWidth);

        if (sdk >= 21) {
            // The outline is inset by its stroke width at top and bottom so it stays inside the
            // view.
            canvas.drawRoundRect(left, strokeWidth, left * 2 + progress,
                    getHeight() - strokeWidth, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(left, 0, left * 2 + progress, getHeight(), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(remainColor);

        if (sdk >= 21) {
            canvas.drawRoundRect(fillStart + progress, 0, width - gap, getHeight(),
                    cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(fillStart + progress, 0, width - gap, getHeight(), paint);
        }

        // Tip text appears only while the thumb sits at its rest position, centered horizontally.
        // The baseline subtracts half of the top and bottom font metrics to center the glyphs
        // vertically.
        if (progress == fillStart) {
            paint.setColor(textColor);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            int baseline = (int) ((getHeight() >> 1) - metrics.top / 2 - metrics.bottom / 2);
            canvas.drawText(tipText, width >> 1, baseline, paint);
        }

        Bitmap bitmap = startBitmap;
        if (state == STATE_ERROR) {
            bitmap = failBitmap;
        } else if (state == STATE_SUCCESS) {
            bitmap = successBitmap;
        }

        canvas.drawBitmap(bitmap, progress, g - thumbRadius, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When not touchable, returning false lets the event pass on, so no drag can start.
        if (!touchable) {
            return false;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int width = getWidth();
        final int g = getHeight() / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the press lands inside the thumb's square. Horizontally
                // that is padding+progress plus one diameter; vertically it is within thumbRadius
                // of the center.
                if (x > padding + progress && x < progress + thumbRadius * 2 + padding &&
                        y > g - thumbRadius && y < g + thumbRadius) {
                    dragging = true;
                    state = STATE_DRAGGING;
                    if (null != listener) {
                        listener.onDragStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the allowed range are ignored rather than clamped, so the thumb
                // stays where the last valid move left it. The thumb is centered under the finger:
                // padding 6, thumbRadius 20 and x 100 give progress 74, reported as 74 times
                // scale.
                if (dragging && x >= padding + thumbRadius && x <= width - padding - thumbRadius) {
                    progress = x - thumbRadius - padding;
                    if (null != listener) {
                        listener.onProgress((int) (progress * scale));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // onDragStop fires only for a drag that began on the thumb, while dragging is
                // cleared on every up.
                if (dragging && null != listener) {
                    listener.onDragStop();
                }
                dragging = false;
                performClick();
                break;
        }

        // Returning true for every event keeps the move and up events coming after a down.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // Thumb travel is width minus height, which is the width less one thumb diameter. Example:
        // width 300, height 40 and max 550 give a scale of about 2.115.
        this.scale = max * 1.0f / (width - height);
    }

    public void setProgress(int p) {
        // Converts caller units back to pixels; with scale 2.115, p 12 gives progress 5. Only
        // while fillStart is 0 does this also set the rest position, so a call that yields 0
        // leaves it for a later call.
        progress = (int) (p / scale);
        if (fillStart == 0) {
            fillStart = progress;
        }
        invalidate();
    }

    public void setTouchable(boolean enabled) {
        touchable = enabled;
    }

    public void animateTo(int progress) {
        // Cancelling first ends any running animation, so the new one starts from the current
        // progress.
        animator.cancel();
        animator.setIntValues(this.progress, progress);
        animator.start();
    }

    public interface OnSeekListener {
        void onDragStart();

        void onProgress(int p);

        void onDragStop();
    }
}
