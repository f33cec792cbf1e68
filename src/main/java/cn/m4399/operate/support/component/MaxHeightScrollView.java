/*
 * Caps a ScrollView's height at a pixel limit. The limit is taken at construction from the view's
 * tag or, failing that, from a dialog dimension, and either setter can change it later. Whenever
 * the limit is positive, onMeasure puts an AT_MOST limit spec in place of the parent's height
 * spec.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResourceIds;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        initMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMaxHeight();
    }

    // The tag, when set, holds the max height in pixels; otherwise the dimen resource is used.
    private void initMaxHeight() {
        String tag = (String) getTag();
        try {
            // A tag of "480" gives 480 px and an empty tag uses the dimen. A non-numeric tag
            // throws NumberFormatException and ends in the fallback below.
            maxHeight = !TextUtils.isEmpty(tag)
                    ? Integer.parseInt(tag)
                    : getResources().getDimensionPixelOffset(ResourceIds.dimen("m4399_dialog_max_content_height"));
        } catch (Exception e) {
            e.printStackTrace();
            maxHeight = getResources().getDimensionPixelOffset(ResourceIds.dimen("m4399_dialog_max_content_height"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's spec is replaced outright, not compared: with a 500 px limit, a parent's
        // EXACTLY 300 still becomes AT_MOST 500. A limit of 0 or less keeps the parent's spec.
        super.onMeasure(widthMeasureSpec,
                maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    /**
     * Takes a dimen resource id, unlike setMaxHeightIntValue, which takes pixels. Neither setter
     * requests a layout, so the new limit applies at the next measure pass.
     */
    void setMaxHeight(int resId) {
        maxHeight = getResources().getDimensionPixelOffset(resId);
    }

    public void setMaxHeightIntValue(int intValue) {
        maxHeight = intValue;
    }
}
