/*
 * onMeasure lets TextView measure first, then subtracts the gap that computeTrailingSpace finds
 * between the last visible line's text and the bottom of its line bounds. The two Rect fields are
 * allocated once in every constructor and reused on each measure pass.
 */
package cn.m4399.operate.aga.anti.constraint;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that removes the space below the text of its last visible line
 * from the measured height.
 */
public class LastLineTextView extends TextView {

  private Rect visibleLineBounds;
  private Rect lastLineBounds;

  public LastLineTextView(Context context) {
    super(context);
    initBounds();
  }

  public LastLineTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBounds();
  }

  public LastLineTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initBounds();
  }

  /**
   * Space between the descent of the last visible line and the bottom of its
   * line bounds.
   */
  private int computeTrailingSpace() {
    // Below API 16 nothing is trimmed, since getMaxLines is not available there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return 0;
    }

    if (getLineCount() <= 0) {
      return 0;
    }

    int lastLineIndex = getLineCount() - 1;
    int lastVisibleLineIndex = Math.min(getMaxLines(), getLineCount()) - 1;
    if (lastVisibleLineIndex < 0) {
      return 0;
    }

    Layout layout = getLayout();
    // getLineBounds returns the line's baseline, so baseline plus font descent marks where the
    // glyphs end. For example, a bounds bottom of 40, a baseline of 30 and a descent of 6 trim 4
    // pixels.
    int bottomOfVisibleLine = getLineBounds(lastVisibleLineIndex, visibleLineBounds);
    getLineBounds(lastLineIndex, lastLineBounds);
    // Trims only when the measured height equals the layout height minus the extent of the lines
    // beyond the last visible one.
    boolean lastVisibleLineIsLastLine = getMeasuredHeight() == layout.getHeight()
        - (lastLineBounds.bottom - visibleLineBounds.bottom);

    return !lastVisibleLineIsLastLine ? 0
        : visibleLineBounds.bottom - (bottomOfVisibleLine + layout.getPaint().getFontMetricsInt().descent);
  }

  private void initBounds() {
    visibleLineBounds = new Rect();
    lastLineBounds = new Rect();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - computeTrailingSpace());
  }
}
