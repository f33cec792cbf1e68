/*
 * Caps a ScrollView's height at a dimension resource by rewriting the height spec it is measured
 * with.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResourceIds;

/**
 * ScrollView whose height is capped at a dimension resource.
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight = getResources().getDimensionPixelOffset(ResourceIds.getDimenId("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a positive cap the parent's spec is replaced by AT_MOST maxHeight, so shorter
        // content keeps its own height; a cap of zero or less leaves the spec unchanged.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes a dimension resource id, not pixels; the new cap applies from the next measure pass.
     */
    public void setMaxHeight(int dimension) {
        this.maxHeight = getResources().getDimensionPixelOffset(dimension);
    }
}
