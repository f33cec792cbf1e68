/*
 * Offers a one-tap paste of an activation code into a text field. A long press reads the text of
 * the first clipboard item. When CdkActivator.isValidCdk accepts that text, CdkPasteTip shows the
 * code in its own window just above the field. Tapping that window writes the code into the field;
 * a touch outside it, a new long press, or the field detaching removes it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.CdkActivator;
import cn.m4399.operate.ResourceIds;

public class InputCdkView extends EditText {
    private final CdkPasteTip tooltip;

    public InputCdkView(final Context context) {
        this(context, null);
    }

    public InputCdkView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        tooltip = new CdkPasteTip(context, this);
    }

    /**
     * Returns null when there is no clipboard service, no clip, a clip with zero items, or a first
     * item without text; only item 0 is ever read.
     */
    @Nullable
    private String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) {
            return null;
        }
        ClipData.Item clipItem = clipData.getItemAt(0);
        // Non-text clips (e.g. URIs or intents) carry no text
        CharSequence text = clipItem.getText();
        return text == null ? null : text.toString();
    }

    public boolean pasteFromClipboard() {
        final String cdk = getClipboardText();
        if (CdkActivator.isValidCdk(cdk)) {
            tooltip.showWithCdk(cdk);
            return true;
        }
        return false;
    }

    /**
     * Always reports the press as handled and never calls the superclass, so the usual EditText
     * long-press handling does not run.
     */
    @Override
    public boolean performLongClick() {
        pasteFromClipboard();
        return true;
    }

    /**
     * Removes the tip window first so it does not stay on screen after its field is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        tooltip.hide();
        super.onDetachedFromWindow();
    }

    /**
     * bounds holds the tip's screen rectangle and serves both to place the window and to tell
     * inside touches from outside ones; shown guards hide and refreshPosition.
     */
    private static class CdkPasteTip {
        private final View tipView;
        private final WindowManager.LayoutParams layoutParams;
        private final Context context;
        private final EditText target;
        private String cdkText = "";
        private Rect bounds = new Rect();
        private boolean shown = false;
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshPosition();
            }
        };

        public CdkPasteTip(@NonNull final Context context,
                           @NonNull final EditText target) {
            this.context = context;
            this.target = target;
            tipView = View.inflate(
                context,
                ResourceIds.getLayoutId("m4399_ea_activation_view_paste_cdk_tool_tip"),
                null
            );

            layoutParams = new WindowManager.LayoutParams();
            WindowManager.LayoutParams p = layoutParams;

            // START|TOP gravity makes x and y offsets from the top-left corner, the same origin
            // getLocationOnScreen uses; FLAG_WATCH_OUTSIDE_TOUCH also delivers touches outside the
            // window to the tip.
            p.format = PixelFormat.TRANSLUCENT;
            p.gravity = Gravity.START | Gravity.TOP;
            p.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            tipView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are in the same screen space as bounds; returning false
                    // leaves touches inside the tip to the click listener.
                    final int x = Math.round(event.getRawX());
                    final int y = Math.round(event.getRawY());
                    if (!bounds.contains(x, y)) {
                        hide();
                    }

                    return false;
                }
            });
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CdkPasteTip.this.target.setText(cdkText);
                    CdkPasteTip.this.target.setSelection(cdkText.length());
                    hide();
                }
            });
        }

        /**
         * measurePosition fills bounds and applyLayoutParams copies it before addView; any
         * window-manager exception is swallowed.
         */
        private void show() {
            measurePosition();

            WindowManager wManager;
            applyLayoutParams();
            try {
                wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wManager.addView(tipView, layoutParams);
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception e) {
               // Ignore :)
            }

            shown = true;
        }

        /**
         * Measures the tip at its natural size and centers it above the field. Example: field at
         * (100, 500) and 300 wide, tip 200 by 60, gives left 100 + (300 - 200) / 2 = 150 and top
         * 500 - 60 = 440, so bounds is (150, 440, 350, 500).
         */
        private void measurePosition() {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            tipView.measure(spec, spec);

            final int width = tipView.getMeasuredWidth();
            final int height = tipView.getMeasuredHeight();
            int[] pos = new int[2];
            target.getLocationOnScreen(pos);

            // ABOVE
            pos[0] += (target.getWidth() - width) / 2;
            pos[1] -= height;

            bounds = new Rect(pos[0], pos[1], pos[0] + width, pos[1] + height);
        }

        /**
         * Runs on each layout pass of the tip and updates the existing window rather than adding
         * it again.
         */
        private void refreshPosition() {
            if (!shown) {
                return;
            }

            measurePosition();

            WindowManager wManager;
            applyLayoutParams();
            try {
                wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wManager.updateViewLayout(tipView, layoutParams);
            } catch (Exception e) {
               // Ignore :)
            }
        }

        @SuppressLint("SetTextI18n")
        private void setCdkText(@NonNull String cdk) {
            cdkText = cdk;
            TextView cdkView = tipView.findViewById(ResourceIds.getViewId("m4399_ea_id_paste_cdk_text"));
            cdkView.setText(context.getString(ResourceIds.getStringId("m4399_ea_activation_paste_cdk")) + cdk);
        }

        private void hide() {
            if (shown) {
                WindowManager wManager;
                try {
                    wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wManager.removeView(tipView);

                    // removeOnGlobalLayoutListener exists only from API 16; on older devices the
                    // listener stays, but refreshPosition stops at the shown check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tipView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception e) {
                    // Ignore :)
                }

                shown = false;
            }
        }

        private void applyLayoutParams() {
            layoutParams.width = bounds.width();
            layoutParams.height = bounds.height();
            layoutParams.x = bounds.left;
            layoutParams.y = bounds.top;
        }

        /**
         * Hiding first keeps the same view from being added twice; the text is set before show so
         * the measured size fits the new code.
         */
        public void showWithCdk(@NonNull String cdk) {
            hide();
            setCdkText(cdk);
            show();
        }
    }
}
