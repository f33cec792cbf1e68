/*
 * Shows a one-time hint bubble as a floating window over the current activity, placed near the
 * top-left corner. display() is the entry point: it consumes the per-user first-enter flag,
 * measures the bubble to build its on-screen rectangle, fills in the hint text with the selected
 * recording duration, and then calls showAt. A click on the bubble's click text calls dismiss. The
 * showing flag is shared by showAt and dismiss, so the view is removed only after it has been
 * added.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ScreenRecordParams;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleArrowTip {
    private final View arrowView;
    private boolean showing;

    BubbleArrowTip(@NonNull Context context) {
        this.arrowView = View.inflate(context, ResourceHelper2.getLayout("m4399_record_sus_bubble_arrow_bg"), null);
    }

    // Returns true only once per user; the flag is cleared after the first read
    private static boolean isFirstEnter() {
        // The key includes the current user's uid, so each account gets its own flag.
        String key =
            "key_first_enter_pop_" + SdkCore.getInstance().getUser().uid;
        boolean isFirst = PreferenceHelper.readBoolean(key, true);
        if (isFirst) {
            PreferenceHelper.writeBoolean(key, false);
        }
        return isFirst;
    }

    private Rect computeLocation() {
        // UNSPECIFIED specs let the view report its natural size before it is attached to any
        // window.
        int w = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);

        this.arrowView.measure(w, h);
        int measuredWidth = this.arrowView.getMeasuredWidth();
        int measuredHeight = this.arrowView.getMeasuredHeight();
        // Landscape uses dp(16) from the left and dp(70) from the top; portrait uses dp(50) for
        // both.
        int locationX = OperateSdk4.getInstance().getAccountCallback().isLandscape() ?
                ResourceHelper2.dp(16) :
                ResourceHelper2.dp(50);

        int locationY = ResourceHelper2.dp(OperateSdk4.getInstance().getAccountCallback().isLandscape() ? 70 : 50);
        // Only left and top are used by showAt; right and bottom only add the measured size to the
        // origin.
        return new Rect(locationX, locationY, locationX + measuredWidth,
            locationY + measuredHeight);
    }

    void dismiss() {
        // Returning early keeps removeView from running on a view that was never added or was
        // already removed.
        if (!showing) {
            return;
        }
        WindowManager wm = (WindowManager) SdkCore.getInstance()
            .getActivity()
            .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try {
                wm.removeView(this.arrowView);
            } catch (Exception ignore) {
                // do nothing
            }
        }
        // The flag is reset even if removeView threw, so a later showAt can add the view again.
        showing = false;
    }

    void showAt(@NonNull Rect location) {
        WindowManager.LayoutParams p = ScreenRecordParams.createRecordParams();
        p.x = location.left;
        p.y = location.top;
        WindowManager wm = (WindowManager) SdkCore.getInstance()
            .getActivity()
            .getSystemService(Context.WINDOW_SERVICE);
        // Padding changes after the add. In landscape, each call adds dp(16) to the current right
        // padding.
        wm.addView(this.arrowView, p);
        if (OperateSdk4.getInstance().getAccountCallback().isLandscape()) {
            this.arrowView.setPadding(this.arrowView.getPaddingLeft(),
                this.arrowView.getPaddingTop(),
                this.arrowView.getPaddingRight() + ResourceHelper2.dp(16),
                this.arrowView.getPaddingBottom());
        }
        showing = true;
    }

    void display() {
        // isFirstEnter has already cleared the flag at this point, so no later call gets past this
        // check.
        if (!isFirstEnter()) {
            return;
        }
        TextView clickViewTV = this.arrowView.findViewById(
            ResourceHelper2.getId("m4399_record_fab_tip_content_click")
        );
        Rect location = computeLocation();
        clickViewTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView contentTV = this.arrowView.findViewById(
            ResourceHelper2.getId("m4399_record_fab_pop_content"));
        contentTV.setText(ResourceHelper2.getString(
            ResourceHelper2.getStringId("m4399_record_suspension_pop_content"),
            RecordSettings.getSelectedDuration()));
        // Removing any earlier copy first keeps addView from receiving a view that is already
        // attached.
        dismiss();
        showAt(location);
    }
}
