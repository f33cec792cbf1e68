/*
 * Makes a turning-arc drawable, sets it as an ImageView's image and starts it. tint is the only
 * place a Spinner is created, and the other static entry points pass through to tint or to
 * startAnimation. The Spinner's ValueAnimator sweeps 0 to 360 each second and stores the angle,
 * and draw paints a 270-degree arc starting at that angle. Visibility changes from the view stop
 * or resume the animator, and clear cancels it before dropping the drawable.
 */
package cn.m4399.operate;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * The loading spinner: a turning arc drawn as the image of an ImageView. Callers start it under
 * several names, each kept. Style 0 draws a 3dp stroke, style 1 a 2dp one.
 */
public class ImageLoader {

    /**
     * A null view returns before any drawable or animator is made.
     */
    public static void tint(ImageView view, int color, int style) {
        if (view == null) {
            return;
        }
        // Only style 1 gets the 2dp stroke, and any other value gets 3, so style 5 draws like
        // style 0.
        Spinner spinner = new Spinner(color, style == 1 ? 2 : 3);
        view.setImageDrawable(spinner);
        spinner.start();
    }

    public static void tintImage(ImageView view, int color, int style) {
        tint(view, color, style);
    }

    public static void setTint(ImageView view, int color, int style) {
        tint(view, color, style);
    }

    public static void load(ImageView view, int color, int style) {
        tint(view, color, style);
    }

    /**
     * Restarts the spinner the view shows, or starts one in the progress colour.
     */
    public static void startAnimation(ImageView view) {
        // A null view fails the instanceof test and reaches tint, which returns, so
        // startAnimation(null) does nothing.
        if (view != null && view.getDrawable() instanceof Spinner) {
            ((Spinner) view.getDrawable()).start();
        } else {
            tint(view, ResourceIds.getColor(ResourceIds.getColorId("m4399_color_progress")), 0);
        }
    }

    public static void showProgress(ImageView view) {
        startAnimation(view);
    }

    public static void clear(ImageView view) {
        // The animator is cancelled first so it stops firing updates into a drawable the view no
        // longer shows.
        if (view.getDrawable() instanceof Spinner) {
            ((Spinner) view.getDrawable()).stop();
        }
        view.setImageDrawable(null);
    }

    static class Spinner extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * With a 1000 ms duration, infinite repeats and a linear interpolator, the arc turns at a
         * steady 360 degrees per second.
         */
        private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        private float angle;

        Spinner(int color, int strokeDp) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            // Converts dp to pixels: at density 2.0, 3dp gives a 6 px stroke.
            paint.setStrokeWidth(strokeDp * Resources.getSystem().getDisplayMetrics().density);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this);
        }

        @Override
        public void draw(Canvas canvas) {
            // A stroke is centred on its path, so insetting by half the width keeps it inside the
            // bounds: a 6 px stroke is inset 3 px on each edge.
            float inset = paint.getStrokeWidth() / 2;
            oval.set(getBounds());
            oval.inset(inset, inset);
            // useCenter false draws an open arc with no wedge to the centre, and the moving start
            // angle is what makes it turn.
            canvas.drawArc(oval, angle, 270, false, paint);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            angle = (float) animation.getAnimatedValue();
            // Asks the drawable's callback, usually the view, to redraw with the new angle.
            invalidateSelf();
        }

        /**
         * An image view hides its drawable when the view is hidden or drops it; the arc only turns
         * while shown.
         */
        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // Showing again starts the animator only when it is not running, so a spin already
            // under way keeps its angle.
            if (!visible) {
                stop();
            } else if (!isRunning()) {
                start();
            }
            return super.setVisible(visible, restart);
        }

        @Override
        public void start() {
            animator.start();
        }

        @Override
        public void stop() {
            // cancel leaves angle at its last value, so a stopped spinner shows a frozen arc.
            animator.cancel();
        }

        @Override
        public boolean isRunning() {
            return animator.isRunning();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The anti-aliased arc leaves most of its bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
