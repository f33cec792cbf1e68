/*
 * Caps a LinearLayout's measured height at the m4399_dialog_finite_height dimension. onMeasure
 * reads that dimension on every pass, through the view's own resources in the layout editor and
 * through ResourceIds otherwise, then hands a tightened height spec to the normal LinearLayout
 * measure.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceIds;

/**
 * A LinearLayout whose height is capped at the dialog finite height.
 */
public class FiniteLinearLayout extends LinearLayout {

    public FiniteLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finiteHeight;

        if (isInEditMode()) {
            finiteHeight = getResources().getDimensionPixelOffset(ResourceIds.dimen("m4399_dialog_finite_height"));
        } else {
            finiteHeight = ResourceIds.dimensionPixelOffset(ResourceIds.dimen("m4399_dialog_finite_height"));
        }
        // Example with a 600 px cap: a parent offering 800 px gets AT_MOST 600, while one offering
        // 500 px keeps its own spec and mode. An UNSPECIFIED spec of size 0 passes through
        // uncapped.
        super.onMeasure(widthMeasureSpec, availableHeight > finiteHeight
                ? MeasureSpec.makeMeasureSpec(finiteHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec);
    }
}
