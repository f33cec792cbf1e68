package cn.m4399.operate.support.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A ScrollView whose height is limited by the android:maxHeight attribute.
 */
public class MaxHeightAttrScrollView extends ScrollView {
    private int maxHeight;

    // Use 2-params constructor ONLY!
    public MaxHeightAttrScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleMaxHeight(context, attrs);
    }

    private void readStyleMaxHeight(@NonNull Context context, @Nullable AttributeSet attrs) {
        int[] attr = new int[]{
                android.R.attr.maxHeight};
        TypedArray ta = context.obtainStyledAttributes(attrs, attr);
        // This stays 0 when android:maxHeight is absent from the layout, so release-mode measuring
        // caps at 0 unless a setter runs first.
        maxHeight = ta.getDimensionPixelSize(0, 0);
        // The TypedArray must be recycled once read.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For edit mode.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // For release mode.
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A parent offering more than maxHeight, or an unlimited height, is replaced with AT_MOST
        // maxHeight; a smaller bounded offer keeps its own spec.
        if (availableHeight > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts a dimen resource id to pixels; use setMaxHeightPixel for a raw value.
     */
    void setMaxHeightDip(int res4mDip) {
        maxHeight = getResources().getDimensionPixelOffset(res4mDip);
    }

    public void setMaxHeightPixel(int pixel) {
        maxHeight = pixel;
    }
}
