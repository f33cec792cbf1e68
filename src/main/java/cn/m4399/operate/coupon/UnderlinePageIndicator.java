/*
 * Custom view that draws a rounded underline sliding under the coupon pager to show the current
 * page. Once a pager with an adapter is attached through setViewPager, each scroll callback stores
 * the page and offset and requests a redraw. onDraw splits the padded width into one slot per page
 * and draws the bar in the slot for position plus offset.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.ResourceIds;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentPosition;
    private float positionOffset;
    private ViewPager viewPager;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the resource lookup is skipped and the paint keeps its default
        // color.
        if (isInEditMode()) {
            return;
        }
        paint.setColor(getResources().getColor(ResourceIds.color("m4399_ope_color_ffa92d")));
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int i) {
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // A stale position past the end, e.g. after the adapter shrinks, is clamped to the last
        // page, and drawing waits for the redraw that setCurrentItem requests.
        if (currentPosition >= count) {
            setCurrentItem(count - 1);
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final float sliderWidth = (getWidth() - paddingLeft - paddingRight) / (count * 1.0f);
        // Example: width 300, no padding and 3 pages give slots of 100; position 1 with offset 0.5
        // puts the bar from 150 to 250.
        final float sliderLeft = paddingLeft + (currentPosition + positionOffset) * sliderWidth;
        final float sliderRight = sliderLeft + sliderWidth;
        RectF sliderRect = new RectF(sliderLeft, getPaddingTop(), sliderRight, ResourceIds.dipToPx(3.0f));

        canvas.drawRoundRect(sliderRect, ResourceIds.dipToPx(2.0f), ResourceIds.dipToPx(2.0f), paint);
    }

    public void setCurrentItem(int position) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(position);
        currentPosition = position;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.setOnPageChangeListener(null);
        }
        if (viewPager.getAdapter() == null) {
            return;
        }
        this.viewPager = viewPager;
        // setOnPageChangeListener fills ViewPager's single legacy listener slot, so listeners
        // added with addOnPageChangeListener keep receiving their callbacks.
        this.viewPager.setOnPageChangeListener(this);
        invalidate();
    }
}
