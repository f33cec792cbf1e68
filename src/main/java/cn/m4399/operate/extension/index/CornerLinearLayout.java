/*
 * LinearLayout that clips its content to rounded top corners unless corners are disabled. The
 * radius is 12dp when the account callback's isPortrait is true and 4dp otherwise. On Lollipop and
 * later each draw installs an outline provider and turns on outline clipping. Older versions clip
 * the canvas to a Path built from cornerRadii and the size cached in onMeasure.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;

public class CornerLinearLayout extends LinearLayout {
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Eight values, an x and y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects.
     */
    private final float[] cornerRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
    private final int cornerRadius;

    private final boolean isTablet;

    private boolean cornerDisabled;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        isTablet = OperateSdk4.getInstance().getAccountCallback().isPortrait();
        // Converted from dp to pixels and truncated; for example 12dp at density 2.0 gives 24px.
        cornerRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                isTablet ? 12f : 4f,
                ResourceHelper2.getResources().getDisplayMetrics());
        // Init corner radius by default rule
        setCornerRadii(isTablet ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;
        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;
        cornerRadii[4] = bottomRight;
        cornerRadii[5] = bottomRight;
        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
    }

    /**
     * Read at the next onDraw.
     */
    public void setCornerDisabled(boolean cornerDisabled) {
        this.cornerDisabled = cornerDisabled;
    }

    @Override public void onDraw(Canvas canvas) {
        if (!cornerDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rect reaches cornerRadius below the view, so the bottom corners fall
                        // outside it. When isTablet is false it also starts cornerRadius left of
                        // the view, hiding the top-left corner too. With width 300, height 500 and
                        // radius 24 the rect is (-24, 0, 300, 524).
                        outline.setRoundRect(
                                isTablet ? 0 : -cornerRadius,
                                0,
                                view.getWidth(),
                                view.getHeight() + cornerRadius,
                                cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                // Scroll offsets keep the clip aligned with the view's visible area in canvas
                // coordinates.
                int x = getScrollX();
                int y = getScrollY();
                Path path = new Path();
                path.addRoundRect(
                        new RectF(x, y, x + measuredWidth, y + measuredHeight),
                        cornerRadii,
                        Path.Direction.CW);
                // The clip is applied before super.onDraw, so everything drawn afterwards is
                // confined to the path.
                canvas.clipPath(path);
            }
        }

        super.onDraw(canvas);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Execute measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached only for the pre-Lollipop clip path in onDraw.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

}
