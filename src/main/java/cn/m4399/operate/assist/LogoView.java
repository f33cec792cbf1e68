/*
 * Draws a square logo that swaps between two images when checked and can carry a red dot on its
 * upper-left diagonal. When progress is positive, the logo slides half off one edge while rotating
 * about a pivot on that edge. All sizes and images come from a ViewConfig, which Builder fills
 * with density-scaled defaults and style choices before passing it to a FloatBallView. Each setter
 * stores its value and invalidates only when the value changes.
 */
package cn.m4399.operate.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ResourceHelper2;

@SuppressLint("ViewConstructor")
class LogoView extends View {

    static final int DIRECTION_RIGHT = 2;
    static final float DEFAULT_OFFSET = 0.0f;
    static final int DIRECTION_TOP = 3;
    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_BOTTOM = 4;
    /**
     * cos 45°, used to place the dot on the diagonal.
     */
    private static final float SQRT_HALF = (float) Math.sqrt(0.5) * 1.0f;

    private final Paint paint;
    final ViewConfig config;

    /**
     * Chooses the slide edge in onDraw. Any value other than left, right or top slides down with
     * no rotation.
     */
    int direction = DIRECTION_LEFT;
    private int alpha = 255;
    private boolean showDot;
    private boolean checked;
    private int angle;
    private float progress;
    private boolean reversed;

    LogoView(Context context, ViewConfig config) {
        super(context);

        this.config = config;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.size.textSize);
    }

    static Builder createBuilder(Context context) {
        return new Builder(context);
    }

    // The method should be called in the UI thread
    void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;

            invalidate();
        }
    }

    void setAngleProgress(int angle, float progress) {
        // Only a change in progress triggers work, so a new angle passed with the same progress is
        // ignored.
        if (progress == this.progress) {
            return;
        }

        reversed = false;
        this.progress = progress;

        if (angle != this.angle) {
            this.angle = angle;
        }

        // A negative progress is stored without a redraw, and onDraw applies no offset for it.
        if (progress >= 0.0f) {
            invalidate();
        }
    }

    void setChecked(boolean checked) {
        if (checked != this.checked) {
            this.checked = checked;

            invalidate();
        }
    }

    public int getViewSize() {
        return config.size.width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = config.size.width;
        int half = size / 2;
        // A progress of 1 moves the image by half its size. For a 180 px logo sliding left, the
        // rotation pivot is (0, 90), the midpoint of the left edge, and the shift is 90 px to the
        // left.
        if (progress > DEFAULT_OFFSET) {
            if (direction == DIRECTION_TOP) {
                canvas.rotate(angle, half, (1.0f - progress) * half);
                canvas.translate(0, -half * progress);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(angle, (1.0f - progress) * half, half);
                canvas.translate(-half * progress, 0);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(angle, (progress + 1.0f) * half, half);
                canvas.translate(half * progress, 0);
            } else {
                canvas.translate(0, half * progress);
            }
        }

        // Index 1 holds the checked image and index 0 the normal one.
        Drawable drawable = config.drawables.images[checked ? 1 : 0];

        drawable.setBounds(0, 0, size, size);
        // alpha runs from 0 to 255 and is set on the drawable on every draw, so a change shows on
        // the next frame.
        drawable.setAlpha(alpha);
        drawable.draw(canvas);

        if (showDot) {
            final int radius = config.size.dotRadius;

            paint.setColor(Color.RED);

            // The dot centre sits on the 45° diagonal so the dot touches the logo's inscribed
            // circle: size 180 and radius 12 give x = y = 90 − 78 × 0.707 ≈ 34.8.
            float x = half - (half - radius) * SQRT_HALF;
            float y = half - (half - radius) * SQRT_HALF;
            if (reversed && direction == DIRECTION_LEFT) {
                x = half +
                        (radius - half + (half - radius) * 2 * progress) * SQRT_HALF;
            } else if (reversed && direction == DIRECTION_TOP) {
                y = half +
                        (radius - half + (half - radius) * 2 * progress) * SQRT_HALF;
            }

            canvas.drawCircle(x, y, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = config.size.width;
        // Always square at the configured width, whatever specs the parent passes.
        setMeasuredDimension(size, size);
    }

    void setShowDot(boolean show) {
        if (showDot != show) {
            showDot = show;

            invalidate();
        }
    }

    static class Builder {
        private final ViewConfig config;
        private final Context context;

        private Builder(Context context) {
            this.context = context;
            this.config = new ViewConfig();
            initDefaults();
        }

        private void initDefaults() {
            final float density =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                            context.getResources().getDisplayMetrics());
            final float scaledDensity =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                            context.getResources().getDisplayMetrics());

            // At density 3 this gives a 180 px logo, 27 px text and a 12 px dot.
            config.size.width = (int) (60 * density);
            config.size.textSize = (int) (9 * scaledDensity);
            config.size.dotRadius = (int) (4 * density);
            config.size.tint = Color.WHITE;

            // Default style.
            Drawable[] images = new Drawable[2];
            // Both slots hold the same image, so checking the default style changes nothing
            // visible.
            images[0] = ResourceHelper2.getDrawable(ResourceHelper2
                    .getDrawableId("m4399_ope_pop_logo_one_normal"));
            images[1] = ResourceHelper2.getDrawable(ResourceHelper2
                    .getDrawableId("m4399_ope_pop_logo_one_normal"));
            config.drawables.images = images;
        }

        public FloatBallView build() {
            return new FloatBallView(context, config);
        }

        /**
         * The start edge when no position is saved: left 0, bottom 1, right 2, top 3.
         */
        Builder setHeight(int gravity) {
            // Writes a static field, so the value outlives this builder and applies to every
            // reader of BallPosition.Setting.gravity.
            BallPosition.Setting.gravity = gravity;
            return this;
        }

        Builder setTint(int tint) {
            config.size.tint = tint;
            return this;
        }

        Builder setStyle(int style) {
            Drawable[] drawables = new Drawable[2];
            // Styles 1 to 3 pick a pair of normal and hide images; any other value keeps the
            // images already set.
            if (style == 1) {
                drawables[0] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_two_normal"));
                drawables[1] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_two_hide"));
            } else if (style == 2) {
                drawables[0] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_three_normal"));
                drawables[1] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_two_hide"));
            } else if (style == 3) {
                drawables[0] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_four_normal"));
                drawables[1] = ResourceHelper2.getDrawable(ResourceHelper2
                        .getDrawableId("m4399_ope_pop_logo_one_hide"));
            } else {
                drawables = config.drawables.images;
            }
            config.drawables.images = drawables;
            return this;
        }
    }

    static class ViewConfig {
        final SizeHolder size = new SizeHolder();
        final DrawableHolder drawables = new DrawableHolder();

        class SizeHolder {
            int textSize;
            int width;
            int dotRadius;
            int tint;
        }

        class DrawableHolder {
            Drawable[] images;
        }
    }
}
