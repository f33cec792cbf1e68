/*
 * Page listener for the coupon pager that registers itself on the pager passed to its constructor
 * and remembers the last scroll offset, while its selection, state and transform callbacks do
 * nothing.
 */
package cn.m4399.operate.coupon;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class CouponPageListener implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private final CouponPagerAdapter adapter;
    /**
     * Offset from the previous scroll callback; a new offset smaller than this one is read as
     * scrolling back toward the lower index.
     */
    private float lastOffset;

    public CouponPageListener(ViewPager mCouponPager, CouponPagerAdapter adapter) {
        mCouponPager.addOnPageChangeListener(this);
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        int leftPosition;
        int rightPosition;

        // Pages on both sides, depending on the scroll direction
        if (lastOffset > positionOffset) {
            leftPosition = position + 1;
            rightPosition = position;
        } else {
            leftPosition = position;
            rightPosition = position + 1;
        }
        // On the last page the right index equals the count, e.g. position 2 of 3 gives 3 > 2, so
        // the stored offset is left unchanged.
        if (rightPosition > adapter.getCount() - 1 || leftPosition > adapter.getCount() - 1) {
            return;
        }
        lastOffset = positionOffset;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void transformPage(@NonNull View page, float position) {
    }
}
