/*
 * Draws a popup tip bubble: a white rounded rectangle with a triangular pointer on one side, an
 * optional title, word-wrapped message lines, an optional trailing link text, a corner icon and a
 * page label. The static measureContent and measureTextWidth must run on an Options before it
 * becomes content, because they fill the icons, progress, maxWidth and startAngle fields that
 * onMeasure and onDraw read. FabBuilder turns dp and sp sizes into pixels in a Style, and Anchor
 * records which side carries the pointer and how much inset that side gets. onDraw paints top to
 * bottom with a shared cursorY and records hit rectangles, which onTouchEvent tests on
 * ACTION_DOWN. The hook methods near the end do nothing or return fixed values here and can be
 * overridden.
 */
package cn.m4399.operate.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.assist.ActivityWatcherFactory.Action;
import cn.m4399.operate.assist.ActivityWatcherFactory.Options;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
class FabView extends View {

    /**
     * While null, the view measures to zero, draws nothing and ignores touches.
     */
    Options content;
    final Anchor anchor;
    /**
     * One Paint serves every draw step, so each step first calls an apply method to set its own
     * color, alpha and text size over what the previous step left.
     */
    final Paint paint;

    final Style style;
    private Action listener;

    /**
     * Baseline tracker for the text rows, reset on each onDraw and advanced by drawTitle and
     * drawContent, then read by drawNext.
     */
    private int cursorY;

    private final RectF buttonRect = new RectF();
    private final Path arrowPath = new Path();

    /**
     * Hit areas are filled only while drawing, so before the first draw they are empty and
     * contains matches nothing.
     */
    private final Rect iconRect = new Rect();
    private final Rect clickRect = new Rect();
    private final Rect lookRect = new Rect();

    /**
     * Static and shared by all instances; the constructor loads them, so one FabView must be
     * constructed before measureContent uses lookText in wrapWithLook.
     */
    private static String nextText;
    private static String lookText;

    static FabBuilder createBuilder(Context context) {
        return new FabBuilder(context);
    }

    FabView(final Context context, final Style style) {
        super(context);

        this.style = style;
        this.anchor = new Anchor();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        nextText = ResourceHelper.getString(ResourceHelper.string("m4399_ope_fab_next"));
        lookText = ResourceHelper.getString(ResourceHelper.string("m4399_ope_fab_click_look"));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width comes from style.dimens.width and height from measureWidth(), both reusing the
        // width spec's mode; with no content both sizes are zero.
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (null == content) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, mode), MeasureSpec.makeMeasureSpec(0, mode));
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.width, mode),
                    MeasureSpec.makeMeasureSpec(measureWidth(), mode));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (null == content) {
            return false;
        }

        // Only ACTION_DOWN triggers an action, but returning true for every event once content
        // exists keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();

            // Specific response of contained rectangles

            // Click icon
            if (contains(iconRect, x, y)) {
                // Checks run in priority order: the icon area first, then the link area only when
                // cancelable, then the page label area only when hasIcon() is true, which it never
                // is here.
                setPopEnabled(true);
            }
            // Click read more
            else if (content.cancelable && contains(clickRect, x, y)) {
                fireLookClick();
            }
            // Click next
            else if (hasIcon() && contains(lookRect, x, y)) {
                onIconClick(true);
            }
        }

        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (content == null) {
            return;
        }

        // The bubble and pointer go first so all text and the icon paint over the white fill.
        drawArrow(canvas);

        // The first row starts below the top padding plus any top anchor inset.
        cursorY = style.dimens.sidePadding + anchor.topWidth;

        drawTitle(canvas);

        drawContent(canvas);

        drawIcon(canvas);

        drawNext(canvas);
    }

    private void drawArrow(final Canvas canvas) {
        applyWhitePaint();
        // The bubble is inset on the anchored side so the pointer fits in the freed strip.
        buttonRect.set(anchor.leftWidth,
                anchor.topWidth,
                getWidth() - anchor.rightWidth,
                getHeight() - anchor.bottomWidth);
        canvas.drawRoundRect(buttonRect, style.dimens.edgeSize, style.dimens.edgeSize, paint);

        // The pivot is a fraction of the view size; offsetY 0.5 on a 300 px high view puts the tip
        // at y 150.
        float startX = anchor.offsetX * getWidth();
        float startY = anchor.offsetY * getHeight();

        float leftX = 0;
        float leftY = 0;
        float rightX = 0;
        float rightY = 0;
        // Right anchor
        if (anchor.type == 2) {
            startX = getWidth();
            leftX = startX - style.dimens.edgeSize;
            rightX = leftX;

            leftY = startY - (style.dimens.arrowSize >> 1);
            rightY = startY + (style.dimens.arrowSize >> 1);
        }
        // Left anchor
        else if (anchor.type == 1) {
            startX = 0;
            leftX = startX + style.dimens.edgeSize;
            rightX = leftX;

            leftY = startY - (style.dimens.arrowSize >> 1);
            rightY = startY + (style.dimens.arrowSize >> 1);
        }
        // Top anchor
        else if (anchor.type == 3) {
            startY = 0;
            leftY = startY + style.dimens.edgeSize;
            rightY = leftY;

            leftX = startX - (style.dimens.arrowSize >> 1);
            rightX = startX + (style.dimens.arrowSize >> 1);
        }
        // Bottom anchor
        else {
            startY = getHeight();
            leftY = startY - style.dimens.edgeSize;
            rightY = leftY;

            leftX = startX - (style.dimens.arrowSize >> 1);
            rightX = startX + (style.dimens.arrowSize >> 1);
        }

        // The path object is reused, so it is reset before each new triangle.
        arrowPath.reset();
        arrowPath.moveTo(startX, startY);
        arrowPath.lineTo(leftX, leftY);
        arrowPath.lineTo(rightX, rightY);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Strict comparisons leave points on the border outside, and an empty rectangle never matches.
     */
    private boolean contains(final Rect rect, final float x, final float y) {
        return x > rect.left && x < rect.right
                && y > rect.top && y < rect.bottom;
    }

    private void applyWhitePaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(0xff);
    }

    private void drawTitle(final Canvas canvas) {
        // Must not be blank
        if (!StringKit.allNotEmpty(content.title)) {
            return;
        }

        applyPageStyle();
        // drawText takes a baseline, so the cursor moves down one text size before drawing and
        // then by the spacing after it.
        cursorY += style.dimens.titleTextSize;
        canvas.drawText(content.title, style.dimens.sidePadding + anchor.leftWidth, cursorY, paint);
        cursorY += style.dimens.titleSpacing;
    }

    void applyPageStyle() {
        paint.setTextSize(style.dimens.titleTextSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(0xff);
    }

    private void drawContent(final Canvas canvas) {
        if (!StringKit.allNotEmpty(content.title)) {
            // Adjust the beginning when there is no title
            cursorY *= 1.5;
        }

        applyContentStyle();

        String text;
        String[] texts = content.icons;
        // Every line but the last is drawn plainly; the last may carry the link text and is
        // handled below.
        for (int i = 0; i < texts.length - 1; i++) {
            text = texts[i];
            cursorY += style.dimens.contentTextSize;
            canvas.drawText(text, style.dimens.sidePadding + anchor.leftWidth, cursorY, paint);
            cursorY += style.dimens.lineSpacing;
        }

        // Handle the last sentence
        if (texts.length == 0) {
            return;
        }

        text = texts[texts.length - 1];
        cursorY += style.dimens.contentTextSize;

        // Show [阅读更多]
        if (content.cancelable) {
            // Calculate position of [阅读更多]
            text = text.substring(0, text.length() - 4);
            // When cancelable the last line ends with lookText from wrapWithLook; four characters
            // are cut off and the remaining prefix, measured at content size, places lookText in
            // accent color right after it. substring throws if that line is shorter than four
            // characters.
            float len = paint.measureText(text);

            applyLookPaint();
            canvas.drawText(lookText, style.dimens.sidePadding + len + anchor.leftWidth, cursorY, paint);

            // For clicking
            int startX = (int) (style.dimens.sidePadding + len + anchor.leftWidth);
            int width = (int) paint.measureText(lookText);

            // The link hit area spans one text height above the baseline and extends hitPadding to
            // the left, right and below.
            clickRect.set(startX - style.dimens.hitPadding,
                    cursorY - style.dimens.contentTextSize,
                    startX + width + style.dimens.hitPadding,
                    cursorY + style.dimens.hitPadding);
        }

        // Content style is applied again because applyLookPaint changed the color.
        applyContentStyle();
        canvas.drawText(text, style.dimens.sidePadding + anchor.leftWidth, cursorY, paint);

        cursorY += style.dimens.lineSpacing;
    }

    private void applyLookPaint() {
        paint.setTextSize(style.dimens.contentTextSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(0xff);
    }

    private void drawIcon(final Canvas canvas) {
        // Draw icon
        int left = getWidth() - style.dimens.iconPadding * 2 - anchor.rightWidth;
        int top = style.dimens.iconPadding + anchor.topWidth;
        int right = getWidth() - style.dimens.iconPadding - anchor.rightWidth;
        int bottom = style.dimens.iconPadding * 2 + anchor.topWidth;
        Drawable drawable = style.icon.drawable;
        // Bounds must be set before draw, and the hit area grows by hitPadding on every side.
        drawable.setBounds(left, top, right, bottom);

        // Update icon click area
        iconRect.set(left - style.dimens.hitPadding,
                top - style.dimens.hitPadding,
                right + style.dimens.hitPadding,
                bottom + style.dimens.hitPadding);

        drawable.draw(canvas);
    }

    private void drawNext(final Canvas canvas) {
        // isDismissed() returns false here, so the label is always drawn.
        if (isDismissed()) {
            return;
        }

        // nextText is a format string filled with the page index.
        String text = String.format(nextText, getPageIndex());
        applyLookTextStyle();
        // Right-aligned by subtracting nextMargin and the measured width of nextText from the
        // right edge, inside any right inset.
        int startX = (int) (getWidth() - anchor.rightWidth
                - style.dimens.nextMargin - paint.measureText(nextText));
        int startY = cursorY + style.dimens.contentTextSize;
        // At minimal height, align to the bottom padding
        if (getHeight() == style.dimens.minSize) {
            startY = getHeight() - style.dimens.sidePadding;
        }
        canvas.drawText(text, startX, startY, paint);

        // Use simplified click area
        int width = (int) paint.measureText(text);
        // The hit area runs from the current cursor down to hitPadding below the label's baseline.
        lookRect.set(startX - style.dimens.hitPadding, cursorY, startX + width + style.dimens.hitPadding,
                startY + style.dimens.hitPadding);
    }

    void applyLookTextStyle() {
        paint.setColor(style.colors.fillColor);
        // Alpha 0x42 draws the label at about 26 percent opacity.
        paint.setAlpha(0x42);
        paint.setTextSize(style.dimens.contentTextSize);
    }

    void applyContentStyle() {
        paint.setColor(style.colors.grayColor);
        // Alpha 0x80 draws body text at about half opacity.
        paint.setAlpha(0x80);
        paint.setTextSize(style.dimens.contentTextSize);
    }

    /**
     * Returns the view height in pixels. At density 2 (sidePadding 32, minSize 170), an untitled
     * one-line message gives 24 + 0 + 40 + 64 = 128, below 170, so it becomes 128 + 32 = 160; a
     * titled one adds 48 and reaches 176, which stays.
     */
    int measureWidth() {
        // Return zero, we don't need to draw border
        if (null == content) {
            return 0;
        }
        // Content height plus vertical padding
        int contentHeight = (int) (contentHeight() + style.dimens.sidePadding * 2);
        if (contentHeight < style.dimens.minSize) {
            // With a title, use the minimal height
            if (StringKit.allNotEmpty(content.title)) {
                contentHeight = style.dimens.minSize;
            } else {
                // One line height but keeps side padding, for no title
                contentHeight += style.dimens.sidePadding;
            }
        }

        // Top and bottom anchors add the arrow height
        if (anchor.type == 3 || anchor.type == 4) {
            contentHeight += style.dimens.edgeSize;
        }

        return contentHeight;
    }

    private float contentHeight() {
        // Text block height plus title block height, plus one more line step for the page label
        // unless dismissed.
        return (isDismissed()
                ? content.maxWidth + content.startAngle
                : content.maxWidth + content.startAngle + content.progress);
    }

    private void fireLookClick() {
        if (null != listener) {
            listener.perform();
        }
    }

    /**
     * Hook called on a page label tap; it does nothing here.
     */
    void onIconClick(final boolean isNext) {
    }

    void setListener(final Action listener) {
        this.listener = listener;
    }

    /**
     * Hooks for paging and pop state; here they return fixed values or do nothing.
     */
    int getPageIndex() {
        return 0;
    }

    boolean hasIcon() {
        return false;
    }

    void setPopEnabled(final boolean is) {
    }

    boolean isDismissed() {
        return false;
    }

    /**
     * Must run before onMeasure: it stores the wrapped lines in icons, one line step in progress,
     * and the text block height in maxWidth.
     */
    static void measureContent(final Options options,
                               final Paint paint,
                               final Style.Dimens dimens) {
        final String[] icons = (options.cancelable
                ? wrapWithLook(options, paint, dimens.contentWidth)
                : wrapText(options, paint, dimens.contentWidth));
        options.icons = icons;
        options.progress = dimens.contentTextSize + dimens.lineSpacing;
        // n lines take n text heights plus n - 1 gaps; 3 lines at 24 and 16 give 72 + 32 = 104,
        // while zero lines give -16.
        options.maxWidth = icons.length * dimens.contentTextSize + (icons.length - 1) * dimens.lineSpacing;
    }

    static void measureTextWidth(final Options options,
                                 final Style.Dimens dimens) {
        // Height of the title block, or 0 when there is no title.
        options.startAngle = !StringKit.allNotEmpty(options.title)
                ? 0 : (dimens.titleSpacing + dimens.titleTextSize);
    }

    private static String[] wrapWithLook(final Options options,
                                         final Paint paint,
                                         final int measuredWidth) {
        String[] lines = wrapText(options, paint, measuredWidth);
        // An empty message yields no lines and no link text.
        if (0 == lines.length) {
            return lines;
        }

        String lastText = lines[lines.length - 1];
        String theAppendText = lastText + lookText;
        float width = paint.measureText(theAppendText);
        // If the link text fits after the last line it is appended there; otherwise it becomes an
        // extra row.
        if (width < measuredWidth) {
            lines[lines.length - 1] = theAppendText;
        } else {
            // Insert [阅读更多] line when the last row is full
            String[] updatedRows = new String[lines.length + 1];
            System.arraycopy(lines, 0, updatedRows, 0, lines.length);
            updatedRows[lines.length] = lookText;
            lines = updatedRows;
        }

        return lines;
    }

    private static String[] wrapText(final Options options,
                                     final Paint paint,
                                     final int measuredWidth) {
        final List<String> wrappedLines = new ArrayList<>();
        // Greedy wrap: from each start it tries the longest remaining range and shortens it one
        // character at a time until it fits. With "abcdef" and room for four characters, "abcd" is
        // taken, then "ef". Breaks fall mid-word, and if a single character is wider than the
        // limit the loop ends and the rest is dropped.
        int start = 0;
        // Shrink the end one character at a time until the range fits
        for (int end = options.message.length(); start < end; end--) {
            if (paint.measureText(options.message, start, end) <= measuredWidth) {
                wrappedLines.add(options.message.substring(start, end));
                int restart = options.message.length() + 1;
                start = end;
                // The loop decrement brings it back to the full length
                end = restart;
            }
        }

        // Copies the collected lines into an array of exactly their count.
        final String[] texts = new String[wrappedLines.size()];
        for (int i = 0; i < wrappedLines.size(); i++) {
            texts[i] = wrappedLines.get(i);
        }
        wrappedLines.clear();

        return texts;
    }

    /**
     * Pixel sizes, colors and the corner icon, all filled once by FabBuilder.
     */
    static class Style {

        static class Dimens {

            // 12sp
            int contentTextSize;
            // 14sp
            int titleTextSize;

            // 10sp
            int titleSpacing;
            // 8dp, for text
            int lineSpacing;

            // 16dp
            int sidePadding;
            // 8dp, for icon
            int iconPadding;

            // 22dp
            int nextMargin;
            // 8dp
            int edgeSize;
            // 1.4142135f * edge
            int arrowSize;
            // 10dp
            int hitPadding;

            // Tips popup size
            // 200dp
            int width;
            // 85dp
            int minSize;
            // Content auto wrapping width
            int contentWidth;
        }

        // 3 colors
        static class Colors {

            // #ff9515
            int accentColor;
            // #000000
            int grayColor;
            // #000000
            int fillColor;
        }

        static class Icon {

            /**
             * Drawn in the top-right corner by drawIcon; its bounds are reset on every draw.
             */
            Drawable drawable;
        }

        final Dimens dimens = new Dimens();
        final Colors colors = new Colors();
        final Icon icon = new Icon();
    }

    /**
     * Sizes are given in dp or sp and converted into pixel values when stored in {@link Style}.
     */
    static class FabBuilder {

        private final Context context;
        private final Style style;

        /**
         * The style is complete as soon as the builder exists; getStyle returns this same
         * instance.
         */
        private FabBuilder(final Context context) {
            this.context = context;
            style = new Style();
            initStyle();
        }

        private void initStyle() {
            // Pixels per dp and per sp; the sp factor also follows the user's font scale.
            final float dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics());
            final float spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    context.getResources().getDisplayMetrics());

            // Side padding: 16dp
            final int sidePadding = (int) (16 * dpUnit);
            // Title spacing: 10sp
            final int titleSpacing = (int) (10 * spUnit);
            // Content spacing: 8dp
            final int lineSpacing = (int) (8 * dpUnit);
            // Icon padding: 8dp
            final int iconPadding = (int) (8 * dpUnit);
            // Look more margin right: 22dp
            final int nextMargin = (int) (22 * dpUnit);
            // Title text size: 14sp and 12sp
            final int titleTextSize = (int) (14 * spUnit);
            final int contentTextSize = (int) (12 * spUnit);
            // FAB border size
            final int edgeSize = (int) (8 * dpUnit);
            // The base is edge times the square root of two, truncated; an edge of 16 gives 22.
            final int arrowSize = (int) (edgeSize * 1.4142135F);
            // Min height: 85dp
            final int minSize = (int) (85 * dpUnit);
            // Pop width: 200dp
            final int width = (int) (200 * dpUnit);
            // Paddings on both sides
            final int contentWidth = width - (sidePadding << 1) - iconPadding;
            final int hitPadding = (int) (10 * dpUnit);

            final Style.Dimens dimen = style.dimens;
            dimen.width = width;
            // Wrap width is the popup width minus both side paddings and one icon padding; at
            // density 2 that is 400 - 64 - 16 = 320.
            dimen.contentWidth = contentWidth;
            dimen.edgeSize = edgeSize;
            dimen.minSize = minSize;
            dimen.iconPadding = iconPadding;
            dimen.arrowSize = arrowSize;
            dimen.hitPadding = hitPadding;
            dimen.sidePadding = sidePadding;
            dimen.titleTextSize = titleTextSize;
            dimen.contentTextSize = contentTextSize;
            dimen.lineSpacing = lineSpacing;
            dimen.titleSpacing = titleSpacing;
            dimen.nextMargin = nextMargin;

            // Accent color for the title and link text; body and label text use black at reduced
            // alpha.
            style.colors.accentColor = Color.parseColor("#ff9515");
            style.colors.grayColor = Color.BLACK;
            style.colors.fillColor = Color.BLACK;

            // Drawables
            style.icon.drawable = ResourceHelper.getDrawable(ResourceHelper.drawable("m4399_ope_ball_pop_delete"));
        }

        Style getStyle() {
            return style;
        }
    }

    /**
     * Which side of the bubble carries the pointer, where along that side it points, and the inset
     * the side gets.
     */
    static class Anchor {

        float offsetX;
        float offsetY;
        int type;
        int bottomWidth;
        int leftWidth;
        int rightWidth;
        int topWidth;

        /**
         * Fractions of the view width and height, read in drawArrow to place the tip.
         */
        void setPivot(final float offsetX, final float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        // Type 1: left, 3: top, 4: bottom, otherwise right
        void setAnchor(final int anchorType, final int anchorWidth) {
            type = anchorType;
            // All insets are cleared first so only the chosen side is non-zero.
            bottomWidth = leftWidth = rightWidth = topWidth = 0;
            if (anchorType == 1) {
                leftWidth = anchorWidth;
            } else if (anchorType == 3) {
                topWidth = anchorWidth;
            } else if (anchorType == 4) {
                bottomWidth = anchorWidth;
            } else {
                // Type 2 and any unknown type inset the right side.
                rightWidth = anchorWidth;
            }
        }

    }

}
