/*
 * Animates a ProgressBar's progress forward with an ObjectAnimator instead of jumping, and can
 * hide the bar once it reaches its max. changeProgressRandomly gives changeProgress a target near
 * the top of the range. changeProgress ignores indeterminate bars and any target that is not
 * beyond the current progress, so these methods only move progress forward.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Keep;

import java.util.Random;

public class SmoothProgressBar extends ProgressBar {
    private static final int MILLIS_PER_PROGRESS = 10;

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static int clamp(int vProgress, int max) {
        return vProgress < 0 ? 0 : Math.min(vProgress, max);
    }

    /**
     * Moves the progress to a random value within the last {@code maxGear} steps.
     *
     * @param maxGear the max gear to changed.
     */
    public void changeProgressRandomly(int maxGear) {
        // nextInt needs maxGear above 0. The target lands in max - maxGear to max - 1: with max
        // 100 and maxGear 10 it is 90 to 99, so this never reaches max.
        int nextIncreased = new Random().nextInt(maxGear) + getMax() - maxGear;
        changeProgress(nextIncreased, false);
    }

    /** Animates the progress forward, optionally hiding the bar once it reaches max. */
    @Keep
    public synchronized void changeProgress(final int vProgress, final boolean willHide) {
        if (isIndeterminate()) {
            return;
        }

        final int progress = getProgress();
        // Clamping to 0..max only guards this comparison. A target at or below the current
        // progress leaves the bar untouched.
        if (clamp(vProgress, getMax()) <= progress) {
            return;
        }
        final ObjectAnimator objAnimator = ObjectAnimator.ofInt(this, "progress", progress, vProgress);
        // 10 ms per step, so moving from 30 to 80 takes 500 ms.
        objAnimator.setDuration(Math.abs(vProgress - progress) * (long) MILLIS_PER_PROGRESS);
        if (willHide) {
            objAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hides only when the target equals max, e.g. 100 of 100, not 95.
                    if (vProgress == getMax()) {
                        SmoothProgressBar.this.setVisibility(GONE);
                    }
                }
            });
        }
        objAnimator.setInterpolator(getInterpolator());
        objAnimator.start();
        // Sync the super #progress field, right now.
        super.setProgress(vProgress);
    }
}
