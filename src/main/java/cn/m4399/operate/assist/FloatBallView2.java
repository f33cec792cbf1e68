/*
 * Draws a full-width bar near the bottom of the screen in its own window. The bar shows a label
 * and an icon, which switch to a highlighted set while a tracked point lies inside the bar's
 * central drop area. The window is added by the first show() and lets touches pass through, so it
 * never takes the touches it reacts to. Callers feed positions to updateCloseAreaState and read
 * isInCloseArea. The attached flag tracks the window, expanded tracks visibility, and
 * hideRequested lets the first hide() run; screenWidth and screenHeight drive measuring, placement
 * and hit testing.
 */
package cn.m4399.operate.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.ResourceHelper2;

@SuppressLint("ViewConstructor")
class FloatBallView2 extends View {
    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    private final Paint paint;
    private final RectF rect;
    private final FloatState state;

    private boolean inCloseArea;
    private boolean expanded;
    private boolean attached;
    private int screenWidth;
    private int screenHeight;
    private boolean hideRequested;

    FloatBallView2(Context context) {
        super(context);
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        state = new FloatState();
        initResources();

        // True at start so the first hide() proceeds even though expanded is still false.
        hideRequested = true;

        params = FloatWindowHelper.createLayoutParams(context);
        // Touches pass through to the windows beneath instead of being consumed by this bar.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> sizePair = FloatWindowHelper.getUsableSize(context);
        screenWidth = sizePair.first;
        screenHeight = sizePair.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(state.dimens.textSize);
    }

    private void attachWindow(boolean layoutChanged) {
        // An attached window is moved only when layoutChanged is set; otherwise the call does
        // nothing.
        if (attached && !layoutChanged) {
            return;
        }

        params.x = 0;
        // Bottom-aligned above a margin: at density 3 on a 1920-pixel screen, y = 1920 - 180 - 69
        // = 1671.
        params.y = screenHeight - state.dimens.height - state.dimens.bottomMargin;

        if (!attached) {
            // attached turns true only after addView succeeds, so a failed add is retried on the
            // next call.
            try {
                windowManager.addView(this, params);
                attached = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initResources() {
        final float density =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        getResources().getDisplayMetrics());
        final float scaledDensity =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                        getResources().getDisplayMetrics());

        state.colors.textColor = Color.WHITE;
        state.colors.inAreaColor =
                ResourceHelper2.getColor(ResourceHelper2.getColorId("m4399_color_primary"));
        // density is the pixel size of 1 dp and scaledDensity that of 1 sp. At density 3 they give
        // a 180 px bar, an 840 px drop area and a 90 px touch offset.
        state.dimens.height = (int) (60 * density);
        state.dimens.expandedWidth = (int) (280 * density);
        state.dimens.bottomMargin = (int) (23 * density);
        state.dimens.textSize = (int) (14 * scaledDensity);
        state.dimens.touchOffset = (int) (30 * density);
        state.buttons.text = ResourceHelper2.getString(ResourceHelper2
                .getStringId("m4399_ope_fab_close_area_content"));
        state.buttons.textInArea = ResourceHelper2.getString(ResourceHelper2
                .getStringId("m4399_ope_fab_close_area_content_in"));

        state.buttons.icon = ResourceHelper2.getDrawable(ResourceHelper2
                .getDrawableId("m4399_ope_ball_rubbish"));
        state.buttons.iconInArea = ResourceHelper2.getDrawable(ResourceHelper2
                .getDrawableId("m4399_ope_ball_rubbish_in"));
    }

    void show() {
        // The first call only adds the window and returns without marking the bar expanded; a
        // later call makes it visible and opaque. Calls made while already expanded only re-run
        // attachWindow, which does nothing without a layout change.
        if (!attached || expanded) {
            attachWindow(false);
            return;
        }

        expanded = true;
        setVisibility(View.VISIBLE);

        params.alpha = 1;
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateCloseAreaState(int x, int y) {
        // The touch offset shifts the tested point before comparison. Example: a 1080×1920 screen
        // at density 3 accepts x in (120, 960) and y in (1671, 1851) after the 90 px shift.
        x += state.dimens.touchOffset;
        y += state.dimens.touchOffset;
        boolean prevInArea = inCloseArea;
        inCloseArea = x > (screenWidth - state.dimens.expandedWidth) / 2
                && x < (screenWidth + state.dimens.expandedWidth) / 2
                && y > screenHeight - getHeight() - state.dimens.bottomMargin
                && y < screenHeight - state.dimens.bottomMargin;
        // Redraws only when the result flips, so repeated moves inside or outside the area do not
        // redraw.
        if (inCloseArea != prevInArea) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Translucent rounded background
        paint.setColor(ResourceHelper2.getColor(ResourceHelper2
                .getColorId("m4399_ope_color_fab_gc_black")));
        // An alpha of 179 out of 255 gives a roughly 70% opaque background; alpha returns to 255
        // for the text and icon.
        paint.setAlpha(179);
        rect.set((getWidth() - state.dimens.expandedWidth) / 2f,
                0,
                (getWidth() + state.dimens.expandedWidth) / 2f,
                getHeight());
        // The corner radius is one eighth of the bar height, 22 px for a 180 px bar.
        canvas.drawRoundRect(rect,
                state.dimens.height >> 3,
                state.dimens.height >> 3,
                paint);
        paint.setAlpha(255);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int centerY = getHeight() / 2;
        // Moves the baseline so the text's vertical middle sits on centerY; ascent is negative and
        // descent is positive.
        int baseline = (int) (
                centerY - (fontMetrics.descent + fontMetrics.ascent) / 2);
        // Shifts the text centre right by half the text size. The icon ends where unshifted text
        // would start, so a gap of that half size separates icon and text.
        int xPos = (getWidth() + state.dimens.textSize) >> 1;

        // Draw text and a button.
        Drawable button = inCloseArea ? state.buttons.iconInArea : state.buttons.icon;
        String text = inCloseArea ? state.buttons.textInArea : state.buttons.text;
        int textColor = inCloseArea ? state.colors.inAreaColor : state.colors.textColor;

        paint.setColor(textColor);
        canvas.drawText(text, xPos, baseline, paint);
        int hotX = getWidth() / 2 - (int) paint.measureText(text) / 2;
        button.setBounds(hotX - ResourceHelper2.dpToPx(20f),
                centerY - ResourceHelper2.dpToPx(10f),
                hotX,
                centerY + ResourceHelper2.dpToPx(10f));
        button.draw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Width is the screen width and height is the bar height regardless of the parent, both
        // passed with the incoming width mode.
        super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, mode),
                MeasureSpec.makeMeasureSpec(state.dimens.height, mode));
    }

    void hide() {
        if (!expanded && !hideRequested) {
            return;
        }

        hideRequested = false;
        expanded = false;
        setVisibility(View.GONE);

        // Before attach the window update is skipped, but alpha 0 stays in params and is used when
        // attachWindow later adds the window.
        params.alpha = 0;
        try {
            if (attached) {
                windowManager.updateViewLayout(this, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void detach() {
        if (!attached) return;

        // Cleared before removal, so even a failing removal leaves the view treated as detached,
        // and the next show() adds it again.
        attached = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Only a visible, attached bar is repositioned now; otherwise the new size waits for the
        // next attach.
        if (attached && expanded) {
            attachWindow(true);
        }
    }

    boolean isInCloseArea() {
        return inCloseArea;
    }

    private static class FloatState {
        final Colors colors;
        final Dimens dimens;
        final ButtonSet buttons;

        FloatState() {
            colors = new Colors();
            dimens = new Dimens();
            buttons = new ButtonSet();
        }

        class Colors {
            int textColor;
            int inAreaColor;
        }

        class Dimens {
            int height;
            int textSize;
            int expandedWidth;
            int bottomMargin;
            int touchOffset;
        }

        class ButtonSet {
            String text;
            String textInArea;
            Drawable icon;
            Drawable iconInArea;
        }
    }
}
