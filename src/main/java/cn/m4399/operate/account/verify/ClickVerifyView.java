/*
 * Image view that records up to four taps and draws a numbered green dot at each one. When the
 * fourth tap lands, all four points are reported to its ClickPointsListener, scaled into a 544x306
 * coordinate space. Points are kept in view pixels and converted only when reported. Further taps
 * are consumed but ignored until clearPoints empties the list and restarts the numbering at 1.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {

    static class ClickPoint {
        int pointX;
        int pointY;
        int pointIndex;

        ClickPoint(int x, int y, int index) {
            pointX = x;
            pointY = y;
            pointIndex = index;
        }
    }

    /**
     * Number shown on the next tap's dot, advanced only in onTouchEvent.
     */
    int nextIndex = 1;
    private final List<ClickPoint> points = new ArrayList<>();
    private final Paint paint = new Paint();
    private ClickPointsListener listener;

    /**
     * Pixel sizes of one dp and one sp, used so the dots and digits keep the same physical size on
     * any screen density.
     */
    final float dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
            getResources().getDisplayMetrics());
    final float spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
            getResources().getDisplayMetrics());

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(14 * spUnit);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draw a number at the place where the user touched.
     */
    private void drawPoint(Canvas canvas, int pointX, int pointY, int pointIndex) {

        paint.setColor(Color.WHITE);
        // The white 10dp circle sits under an 8.5dp green one, leaving a 1.5dp white ring around
        // each dot.
        canvas.drawCircle(pointX, pointY, 10 * dpUnit, paint);

        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(pointX, pointY, 8.5f * dpUnit, paint);

        paint.setColor(Color.WHITE);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so ascent -13 with descent 3 gives an offset of 5. That moves the
        // baseline down far enough that the digit is centred vertically on the dot.
        float verticalOffset = -(metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(pointIndex), pointX, pointY + verticalOffset, paint);
    }

    public void clearPoints() {
        points.clear();
        nextIndex = 1;
        invalidate();
    }

    /**
     * Neither checks the four-point limit nor advances nextIndex; onTouchEvent does both before
     * calling this.
     */
    public void addPoint(int x, int y, int index) {
        points.add(new ClickPoint(x, y, index));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (ClickPoint p : points) {
            drawPoint(canvas, p.pointX, p.pointY, p.pointIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Once four points exist, new presses are consumed without adding a point.
            if (points.size() < 4) {
                System.out.println(event.getX() + "," + (int) event.getY());
            } else {
                return true;
            }
            // Post-increment numbers the dots 1, 2, 3, 4 in tap order.
            addPoint((int) event.getX(), (int) event.getY(), nextIndex++);

            if (points.size() == 4) {
                if (listener != null) {
                    // Scale the touched points to the 544x306 captcha image
                    List<Pair<Integer, Integer>> validPoints = new ArrayList<>();
                    for (ClickPoint p : points) {
                        // Integer arithmetic: a tap at x=300 on a view 1088 px wide maps to
                        // 300*544/1088 = 150.
                        validPoints.add(new Pair<>(p.pointX * 544 / getWidth(),
                                p.pointY * 306 / getHeight()));
                    }
                    listener.onPointsSelected(validPoints);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Calling performClick on release keeps click and accessibility handling working while
            // touches are consumed here.
            performClick();
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(ClickPointsListener listener) {
        this.listener = listener;
    }

    public interface ClickPointsListener {

        /**
         * @param points coordinate points
         */
        void onPointsSelected(List<Pair<Integer, Integer>> points);

    }
}
