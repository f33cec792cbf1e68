/*
 * Draws a slider-captcha image. The view's own bitmap is the background slice, and the piece
 * bitmap is painted on top at a horizontal pixel offset. moveTo turns a position into that offset
 * within fixed bounds. animateReset slides the offset back to zero over 300 ms and then calls
 * back. setBlocks must run before the first draw, because onDraw paints from the held block.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlockContainer extends ImageView {
    private BlockCaptcha block;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private final int width;
    private final int height;
    private int minOffset;
    private int offset;

    public BlockContainer(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BlockContainer(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[]{
                android.R.attr.layout_width, android.R.attr.layout_height});
        // Sizes come from the layout's own width and height attributes in pixels, or -1 when
        // absent. They are fixed at inflation and are not the measured size.
        width = typedArray.getDimensionPixelSize(0, -1);
        height = typedArray.getDimensionPixelSize(1, -1);
        typedArray.recycle();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                offset = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void animateReset(OnFinishListener listener) {
        // Old end listeners are removed before cancel because cancel fires onAnimationEnd, which
        // would otherwise run a previous reset's callback. The constructor's update listener
        // stays, since it is not an Animator listener.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });
        animator.setIntValues(offset, 0);
        animator.start();
    }

    public int getH() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getW() {
        return width;
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(block.pieceImage, offset, 0, null);
    }

    public void setBlocks(BlockCaptcha block) {
        // The replaced block's bitmaps are recycled, so callers must not use them after passing in
        // a new block.
        if (null != this.block) {
            this.block.pieceImage.recycle();
            this.block.sliceImage.recycle();
        }
        setImageBitmap(block.sliceImage);
        this.block = block;
        offset = 0;
        invalidate();
    }

    /**
     * Clamps position to the range minOffset through width minus width/12, then shifts it so
     * minOffset maps to offset 0. Example: width 600, minOffset 50, position 700 becomes 550,
     * giving offset 500; position 30 becomes 50, giving offset 0.
     */
    public void moveTo(int position) {
        if (position < minOffset) {
            position = minOffset;
        } else if (position > width - width / 12) {
            position = width - width / 12;
        }
        offset = position - minOffset;
        invalidate();
    }


    public interface OnFinishListener {
        void onFinish();
    }
}
