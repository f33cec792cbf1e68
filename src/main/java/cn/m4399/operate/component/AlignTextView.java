/*
 * Renders a small HTML-like markup as wrapped, justified text on a custom view and reports taps on
 * link text. Content passed to setContent or showText is split by parseTags into one Cell per
 * character, each carrying its colour, bold state and link. onMeasure then calls layoutLines to
 * group the cells into Lines that fill the measured width, and onDraw paints those lines while
 * recording each cell's hit box. onTouchEvent tests a short tap against the hit boxes, so links
 * respond only after at least one draw. The cells, lines, lineTops and the paint are shared
 * mutable state that these passes reuse.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类<code>AlignTextView#</code>将以下标签支持及转化加载到<code>String#</code>中
 * <li>1. {@code <br/>}加载 ：换行
 * <li>2. {@code <b></b>}加载：加粗
 * <li>3. {@code <font color></font>, <a></a> } :颜色与链接
 * <li>4. {@code <font size/>} :字号
 */

public class AlignTextView extends View {
    /**
     * Alternatives in group order: font colour (groups 1–2), bold around a coloured font (3–4),
     * bold alone (5), link (6–7), link with a style colour (8–10), self-closing font size (11),
     * and a line break with no groups. parseTags picks its branch from the first non-null group.
     * The \S patterns mean a tag whose text contains whitespace does not match and is shown as
     * plain characters.
     */
    private static final String TAG_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|" +
            "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|" +
            "<b\\s*?>(\\S*?)</b\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|" +
            "<br\\s*?/\\s*?>";
    /**
     * text content
     */
    private String text = "";
    /**
     * One Paint is shared by measuring and drawing; layoutLines and drawLine reset its typeface
     * for each cell, and drawLine also resets its colour, before using it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * the MatchTag items set
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * line collection
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Horizontal margin, default value ：0dp
     * see {@link #setHorizontalPadding(float)}
     */
    private float horizontalPadding;
    /**
     * Baseline of each drawn line
     */
    private final ArrayList<Float> lineTops = new ArrayList<>();
    /**
     * unit:dp
     */
    private final float dpUnit;
    /**
     * unit:sp
     */
    private final float spUnit;
    /**
     * Interline spacing:default lineSpacing = textSize*0.1F;
     */
    private float lineSpacing;
    /**
     * line height
     */
    private float lineHeight;
    /**
     * Top margin
     */
    private float paddingTop;
    /**
     * text size
     */
    private float textSize;
    /**
     * text color, defaults :#000000;
     */
    private int textColor;
    /**
     * listener : click label item
     */
    private ResponseCallback<String> clickListener;
    /**
     * lastDownTime : time of the last ACTION_DOWN
     */
    private long lastDownTime;

    /**
     * item model: the smallest display unit of the text
     */
    private static class Cell {
        /**
         * cell color
         */
        int color;
        /**
         * text is bold
         */
        boolean bold;
        /**
         * line break
         */
        boolean lineBreak;
        /**
         * A single character, or empty for placeholder cells.
         */
        String text;
        /**
         * a tag like <a href="link_url"></a> contains a link_url address !use onTouch
         * listen to the event, and determine whether it is clicked by comparing
         * horizontalRange and verticalRange.
         * <p>
         * {@link AlignTextView#onTouchEvent(MotionEvent)}
         */
        String link;
        /**
         * cell width
         */
        float width;
        /**
         * cell horizontal visible range
         */
        float[] horizontalRange;
        /**
         * cell vertical visible range
         */
        float[] verticalRange;

        Cell(int color) {
            this.color = color;
        }
    }

    /**
     * line model
     */
    private static class Line {
        /**
         * extra space after each cell to justify the line
         */
        float spacing;
        /**
         * Slice of the view's cell list in draw order, from this line's first cell up to the next
         * line's start; line-break cells belong to no line.
         */
        Cell[] cells;
    }

    /**
     * Result of one regex match, expanded into cells in the second pass of parseTags; linkColor is
     * the colour for every tag kind, not only links.
     */
    private static class TagMatch {
        String innerText;
        String rawText;
        String linkUrl;
        int linkColor;
        boolean bold;
        boolean lineBreak;
    }

    /**
     * Pixel sizes of one dp and one sp are fixed here and every size setter converts with them, so
     * init must run after both are set.
     */
    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                .getDisplayMetrics());
        spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources()
                .getDisplayMetrics());
        init();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unrecognised string; the fallback is
     * the text colour current at parse time, which setContent and showText set before setText.
     */
    private int parseColorOrDefault(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * 解析{@link AlignTextView#TAG_PATTERN}标签的文本
     */
    private void parseTags() {
        // Two passes: collect every match in order, then walk the source text again, emitting one
        // cell per plain character and expanding each match into cells.
        cells.clear();
        Pattern pattern = Pattern.compile(TAG_PATTERN);
        List<TagMatch> meta = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            TagMatch tagMatch = new TagMatch();
            tagMatch.rawText = matcher.group(0);
            if (matcher.group(1) != null/*pureTag*/) {
                // An unknown colour falls back to the text colour.
                tagMatch.linkColor = parseColorOrDefault(matcher.group(1));
                tagMatch.innerText = matcher.group(2);
            } else if (matcher.group(3) != null/*bTag*/) {
                tagMatch.linkColor = parseColorOrDefault(matcher.group(3));
                tagMatch.innerText = matcher.group(4);
                tagMatch.bold = true;
            } else if (matcher.group(5) != null/*bOnly*/) {
                tagMatch.innerText = matcher.group(5);
                tagMatch.bold = true;
                tagMatch.linkColor = textColor;
            } else if (matcher.group(6) != null/*aTag*/) {
                tagMatch.linkUrl = matcher.group(6);
                tagMatch.innerText = matcher.group(7);
                tagMatch.linkColor = textColor;
            } else if (matcher.group(8) != null/*aTag2*/) {
                tagMatch.linkUrl = matcher.group(8);
                tagMatch.linkColor = parseColorOrDefault(matcher.group(9));
                tagMatch.innerText = matcher.group(10);
            } else if (matcher.group(11) != null/*fSizeTag*/) {
                // Falls back to 13 sp, the same default init uses, when the size text does not
                // parse.
                float fontSize = 13f;
                try {
                    fontSize = Float.parseFloat(matcher.group(11));
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
                // Changes the size of the whole view at once, not only the following text, and
                // overrides the size given to setContent or showText because parsing runs after
                // their setTextSizeSp call.
                setTextSizeSp(fontSize);
                tagMatch.innerText = "";
            } else {
                // Only the <br/> alternative reaches here. The lineBreak flag is what the second
                // pass turns into a line-break cell.
                tagMatch.lineBreak = true;
                // innerText must be non-empty here, or the second pass would take the placeholder
                // branch before testing lineBreak; the text itself is never shown.
                tagMatch.innerText = "enter";
            }
            meta.add(tagMatch);
        }

        int lastTagPosition = 0;
        for (TagMatch tagMatchModel : meta) {
            // Finds this match again, searching from the end of the previous one so repeated
            // identical tags map to successive positions. Example: for "ab<br/>c" the match starts
            // at 2, so cells a and b come first and lastTagPosition then moves to 2 + 5 = 7.
            int matchStartingPoint = text.indexOf(tagMatchModel.rawText, lastTagPosition);
            // ordinary text before the tag
            while (lastTagPosition < matchStartingPoint) {
                Cell cell = new Cell(textColor);
                cell.text = String.valueOf(text.charAt(lastTagPosition));
                cells.add(cell);
                lastTagPosition++;
            }
            // match label context
            if (tagMatchModel.innerText.isEmpty()) {
                // Also reached by "<b></b>", since group 5 can match an empty string and yields a
                // non-null empty innerText; the placeholder is neither bold nor linked.
                Cell cell = new Cell(textColor);
                // placeholder cell for a tag without text
                cell.text = "";
                cells.add(cell);
            } else if (!tagMatchModel.lineBreak) {
                // Link and bold data are copied onto every character, so tapping any character of
                // a link reports it.
                char[] tagInnerTexts = tagMatchModel.innerText.toCharArray();
                for (char tagInnerText : tagInnerTexts) {
                    // one cell per character of the tag's text
                    String cellText = String.valueOf(tagInnerText);
                    Cell cell = new Cell(textColor);
                    cell.text = cellText;
                    cell.color = tagMatchModel.linkColor;
                    cell.bold = tagMatchModel.bold;
                    cell.link = tagMatchModel.linkUrl;
                    cells.add(cell);
                }
            } else {
                // The break cell has no text; layoutLines ends the current line at it and leaves
                // it out of every line.
                Cell cell = new Cell(textColor);
                cell.text = "";
                cell.lineBreak = true;
                cells.add(cell);
            }
            lastTagPosition = matchStartingPoint + tagMatchModel.rawText.length();
        }

        // ordinary text after the last tag
        while (lastTagPosition < text.length()) {
            String textChar = String.valueOf(text.charAt(lastTagPosition));
            Cell cell = new Cell(textColor);
            cell.text = textChar;
            cells.add(cell);
            lastTagPosition++;
        }
    }

    /**
     * 加载文本
     *
     * @param textContent the text content
     */
    private void setText(String textContent) {
        // A null argument keeps the previous text and cells, although the callers have already
        // applied visibility, colour, spacing and size.
        if (textContent == null) {
            return;
        }
        text = textContent;
        parseTags();
        // Line height depends on the text size, which parseTags may just have changed through a
        // size tag, so it is measured after parsing; requestLayout then makes onMeasure redo the
        // wrapping.
        measureFont();
        requestLayout();
    }

    /**
     * set the text color
     *
     * @param textColor text color
     */
    private void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
    }

    private void measureFont() {
        paint.setTextSize(textSize);
        // Line height comes from bold metrics at the current size, so plain and bold lines share
        // one height.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        lineHeight = metrics.bottom - metrics.top;
    }

    private void init() {
        // Defaults are 13 sp text, no padding, line spacing a tenth of the text size and black
        // text; parsing the empty string leaves no cells, so a draw before any content shows
        // nothing.
        textSize = spUnit * 13;
        horizontalPadding = dpUnit * 0f;
        paddingTop = dpUnit * 0f;
        lineSpacing = 0.1F * textSize;
        textColor = Color.BLACK;
        text = "";
        parseTags();
        measureFont();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * Copies references to cells[start, end) into a new Line; end equal to start gives a line with
     * no cells.
     */
    private Line createLine(int start, int end, float spacing) {
        Line line = new Line();
        line.cells = new Cell[end - start];
        line.spacing = spacing;
        for (int i = start; i < end; i++) {
            line.cells[i - start] = cells.get(i);
        }
        return line;
    }

    /**
     * 得到内容的实际宽度
     */
    private float getContentWidth() {
        // Width of the widest line: its cells' widths plus the spacing added after each cell, plus
        // padding on both sides. layoutLines always adds at least one line, so after it, as in
        // onMeasure, the list is never empty.
        List<Float> lineWidths = new ArrayList<>();
        for (Line line : lines) {
            float lineWidth = horizontalPadding * 2;
            for (Cell cell : line.cells) {
                lineWidth += cell.width + line.spacing;
            }
            lineWidths.add(lineWidth);
        }
        return Collections.max(lineWidths);
    }

    /**
     * 将文字分行，返回内容的总高度
     */
    private float layoutLines(float totalWidth) {
        // Greedy wrap: each cell is measured with the typeface it will be drawn in, and a line
        // closes just before the cell that pushes it past the available width.
        lines.clear();
        int newLineCount = 0;
        float fixedWidth = totalWidth - horizontalPadding * 2;
        float lineWidth = 0;
        int lineStart = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell currentCell = cells.get(i);
            if (currentCell.lineBreak) {
                lines.add(createLine(lineStart, i, 0));
                lineStart = i + 1;
                newLineCount++;
                lineWidth = 0;
                continue;
            }
            if (currentCell.bold) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            float cellWidth = paint.measureText(currentCell.text);
            currentCell.width = cellWidth;
            lineWidth += cellWidth;
            if (lineWidth > fixedWidth) {
                // The leftover width is shared equally after each cell of the closed line to
                // justify it. Example: available width 100 and cells 30 wide; the fourth cell
                // makes 120, so the line keeps three cells with spacing (100 - 120 + 30) / 3 =
                // 10/3 each, filling 100, and the fourth cell starts the next line.
                lines.add(createLine(lineStart, i, (fixedWidth - lineWidth + cellWidth) / (i - lineStart)));
                lineWidth = cellWidth;
                newLineCount++;
                lineStart = i;
            }
        }
        // The last line and lines ended by a break keep zero spacing and so stay left-aligned.
        lines.add(createLine(lineStart, cells.size(), 0));
        // newLineCount is the number of lines minus one, counting both breaks and wraps; three
        // lines with lineHeight 20, lineSpacing 2 and no top padding give 3*20 + 2*2 = 64. Top
        // padding is counted twice.
        return ((newLineCount + 1) * lineHeight + lineSpacing * newLineCount
                + paddingTop * 2);
    }

    /**
     * @param textSize text size
     */
    private void setTextSizeSp(float textSize) {
        // The stored size is in pixels; onDraw also uses it as the offset of the first baseline.
        this.textSize = textSize * spUnit;
        paint.setTextSize(this.textSize);
    }

    /**
     * @param horizontalPadding 加载水平间距(3dp ,4dp  ...)
     */
    public void setHorizontalPadding(float horizontalPadding) {
        // Takes dp and stores pixels; it takes effect at the next layout and draw but does not
        // request one itself.
        this.horizontalPadding = dpUnit * horizontalPadding;
    }

    /**
     * 设置内容，不调用invalidate()
     */
    public void setContent(String textContent, int textColor, float lineSpace, int textSize) {
        // Hides the view for null or empty content. The order matters: parseTags reads the colour
        // for plain cells and measureFont reads the size, both set just before setText.
        setVisibility(TextUtils.isEmpty(textContent) ? View.GONE : View.VISIBLE);
        setTextColor(ResourceHelper2.getColor(textColor));
        setLineSpacing(lineSpace);
        setTextSizeSp(textSize);
        setText(textContent);
    }

    public boolean isInRange(float value, float min, float max) {
        // True exactly when min <= value <= max, since only then do both expressions equal value;
        // value 5 in [2, 8] gives 5 == 5, while value 9 gives 9 against 8.
        float maxMin = Math.max(min, value);
        float minMax = Math.min(value, max);
        return maxMin == minMax;
    }

    private void drawLine(Canvas canvas, Line line, float lineTop, int lineIndex) {
        int cellCount = line.cells.length;
        // x of the first cell
        float cellLeft = horizontalPadding;
        // x advances by each cell's width plus the line's spacing, so the justification gap falls
        // inside each cell's hit box.
        for (int i = 0; i < cellCount; i++) {
            Cell cell = line.cells[i];
            Typeface typeface = (cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setTypeface(typeface);
            paint.setColor(cell.color);
            canvas.drawText(cell.text, cellLeft, lineTop, paint);

            cell.horizontalRange = new float[]{
                    cellLeft, cellLeft + cell.width + line.spacing
            };
            // A cell's tap band runs from the previous line's baseline to its own; onDraw appends
            // each baseline to lineTops after drawing that line, so the previous entry is already
            // there, and the first line starts at 0.
            float lastLineBottom = lineIndex == 0 ? 0 : lineTops.get(lineIndex - 1);
            cell.verticalRange = new float[]{
                    lastLineBottom, lineTop
            };

            cellLeft += cell.width + line.spacing;
        }
    }

    /**
     * 重写该方法，绘制文字
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        lineTops.clear();
        // Baselines are recomputed on every draw: the first sits textSize below the top padding
        // and each next one lineHeight plus lineSpacing lower, e.g. padding 0, textSize 39,
        // lineHeight 46 and spacing 4 give 39, 89, 139.
        float lineTop = paddingTop + textSize;
        for (int index = 0; index < lines.size(); index++) {
            Line line = lines.get(index);
            drawLine(canvas, line, lineTop, index);
            lineTops.add(lineTop);
            lineTop += lineHeight + lineSpacing;
        }
    }

    /**
     * 重写该方法，根据实际需求修改宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.EXACTLY;
        // Only the size of the width spec is read, whatever its mode; the view then asks for
        // exactly the widest laid-out line and the computed height.
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        float totalHeight = layoutLines(specSize);
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) getContentWidth(), specMode),
                MeasureSpec.makeMeasureSpec((int) totalHeight, specMode));
    }

    /**
     * 监听点击事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A press counts as a tap only if up comes at most 500 ms after this down;
                // performClick runs on every down, not on up.
                lastDownTime = System.currentTimeMillis();
                performClick();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // a press of up to 500ms counts as a click
                long duration = System.currentTimeMillis() - lastDownTime;
                if (duration > 500) {
                    break;
                }
                float touchX = event.getX();
                float touchY = event.getY();

                // Cells never drawn have null ranges and are skipped. The first hit cell with a
                // non-empty link, when a listener is set, reports its link as a SUCCESS result and
                // ends handling with false; otherwise the event is consumed with true.
                for (Cell cell : cells) {
                    float[] horRange = cell.horizontalRange;
                    float[] verRange = cell.verticalRange;
                    if (horRange == null
                            || verRange == null
                            || !isInRange(touchX, horRange[0], horRange[1])) {
                        continue;
                    }
                    if (!isInRange(touchY, verRange[0], verRange[1])) {
                        continue;
                    }
                    // handle click event
                    if (!TextUtils.isEmpty(cell.link) && clickListener != null) {
                        clickListener.onResult(new Result<>(Result.SUCCESS, cell.link));
                        return false;
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Receives the href of a tapped link character; with null, taps are still consumed but nothing
     * is reported.
     */
    public void setOnALabelClick(ResponseCallback<String> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * @param paddingTop the top margin
     */
    public void setPaddingTop(float paddingTop) {
        this.paddingTop = dpUnit * paddingTop;
    }

    private void setLineSpacing(float lineSpacing) {
        // Takes dp; layoutLines uses it for the height and onDraw for the step between baselines.
        this.lineSpacing = lineSpacing * dpUnit;
    }

    /**
     * 设置内容并重绘
     */
    public void showText(String textContent, int textColor, float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(textContent) ? View.GONE : View.VISIBLE);
        setTextColor(ResourceHelper2.getColor(textColor));
        setLineSpacing(lineSpacing);
        setTextSizeSp(textSize);
        setText(textContent);
        // Same steps as setContent, followed by a forced redraw.
        invalidate();
    }
}
