package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResourceIds;

/**
 * Desc: 虚线分割线
 */

public class DashLineView extends View {
    // 水平方向标记，否则为竖直方向
    private static final String DIRECTION_HORIZONTAL = "h";

    private final boolean horizontal;
    private final Paint paint;
    private final Path path;

    /**
     * @param context required by super
     * @param attrs   required by super; the view's tag holds the config in the format
     *                <code>"(h|H)\s*,\s*(color value),\s*(line length in dp),\s*(gap length in dp)"</code>
     */
    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        String tag = (String) getTag();
        // e.g. h,#12095C,5,10
        // h means horizontal direction
        String[] configArray = tag.replaceAll("\\s*", "").split(",");

        horizontal = DIRECTION_HORIZONTAL.equalsIgnoreCase(configArray[0]);

        // draw
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(configArray[1]));
        paint.setStyle(Paint.Style.STROKE);
        // Intervals are dash length then gap length, both converted from dp to px.
        paint.setPathEffect(new DashPathEffect(new float[]{
                ResourceIds.dp2px(Integer.parseInt(configArray[2])),
                ResourceIds.dp2px(Integer.parseInt(configArray[3])),
        }, 0));

        path = new Path();
    }

    /**
     * An unparseable colour falls back to transparent, which makes the line invisible.
     */
    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResources().getColor(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        path.reset();
        // e.g. view=> w(200), h(100)
        // h direction(left, 50) => (right, 50)
        // v direction(100, top) => (100, bottom)
        if (horizontal) {
            // The strokeWidth determines the thickness of painted line. Keep
            // in mind that the line stroke starts at path and extends
            // strokeWidth / 2 to either side.
            paint.setStrokeWidth(h);
            // h >> 1 is half of the height, e.g. h=100 gives y=50.
            path.moveTo(0, h >> 1);
            path.lineTo(w, h >> 1);
        } else {
            paint.setStrokeWidth(w);
            // The vertical line runs along x=w/2, the centre, e.g. w=200 gives x=100.
            path.moveTo(w >> 1, 0);
            path.lineTo(w >> 1, h);
        }
        canvas.drawPath(path, paint);
    }

}
