/*
 * ImageView that spins its drawable in 5-degree steps and disables itself while loading. A stop
 * request lets it keep turning until it nears upright, then snaps it to 0.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    private static final float DEGREES_PER_STEP = 5f;
    /**
     * Counts from 0 to MAX_VALUE/10 over MAX_VALUE milliseconds, about one count every 10 ms. At 5
     * degrees per count that is roughly 500 degrees per second, and in practice the run never ends
     * on its own.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
    private int rotation = 0;
    private boolean stopping = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    public void startLoading() {
        setEnabled(false);
        stopping = false;
        // Skipping start while running avoids jumping back to angle 0. Setting stopping to false
        // above still cancels a pending stop.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // A value of 73 gives 73*5 = 365, and 365 % 360 = 5 degrees.
        rotation = (int) ((int) animation.getAnimatedValue() * DEGREES_PER_STEP % 360);

        // Stop only when the image is back near its upright position
        if (stopping && (rotation < 10 || rotation > 350)) {
            rotation = 0;
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotation, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Only sets the flag; the animator is cancelled on a later update, once the angle is near
     * upright.
     */
    public void stopLoading() {
        setEnabled(true);
        stopping = true;
    }
}
