/*
 * Shows a short-lived notice near the top of the owner activity after a clip succeeds, then closes
 * it on its own. showClipSuccess waits 3 s on the record container before building the dialog.
 * initData then schedules a second 3 s auto-dismiss and installs a gesture detector that dismisses
 * on any scroll. The userScrolled flag keeps the timer from dismissing a second time. Every
 * dismiss asks the record container to prepare recording again unless the container is started or
 * finished.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends BaseDialog {
    /**
     * Set once a scroll has dismissed the dialog, so the delayed auto-dismiss in initData does
     * nothing.
     */
    private boolean userScrolled;
    private GestureDetector gestureDetector;

    /**
     * The shared builder is given this dialog's layout, width, enter/exit animations and theme
     * before the base constructor runs. The owner activity is stored because onInitView and
     * dismiss read it back through getOwnerActivity.
     */
    ClipSuccessDialog(@NonNull Activity context, BaseDialog.DialogBuilder builder) {
        super(context, builder.setContentLayout(ResourceIds.layout("m4399_record_sus_bubble_clip_success"))
                .setWidth(ResourceIds.dimen("m4399_ope_record_dialog_width_big_elevation"))
                .setWindowAnimations(ResourceIds.style("m4399.Operate.Anim.Record.ClipSuccess"))
                .setTheme(ResourceIds.style("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        setOwnerActivity(context);
    }

    static void showClipSuccess(final Activity activity) {
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs after the 3000 ms delay, because the activity may finish or be
                // destroyed while waiting; in that case nothing is shown.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    new ClipSuccessDialog(activity, new DialogBuilder()).show();
                }
            }
        }, 3000L);
    }

    @Override
    protected void onInitView() {
        updateWidth();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window sits 20 dp below the top. In landscape with a navigation bar present (nonzero
        // height), the status bar height is added. For example, with dp(20) = 60 px and a 72 px
        // status bar, y = 132; otherwise y = 60.
        params.y = OperateSdk4.getInstance().getAccountCallback().isLandscape()
                && StatusBarHelper.getNavBarHeight() != 0 ?
                ResourceIds.dp(20.0F) + StatusBarHelper.getStatusBarHeight((Context) getOwnerActivity())
                : ResourceIds.dp(20.0F);
        window.setAttributes(params);
        // to top
        window.setGravity(Gravity.TOP);
    }

    @Override
    public void dismiss() {
        // Prepare recording again unless the container is in state 2 or 6.
        int state = RecordContainer.getInstance().getState();
        if (state != RecordContainer.STATE_STARTED && state != RecordContainer.STATE_FINISHED) {
            RecordContainer.getInstance().prepareRecording(getOwnerActivity());
        }

        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch is passed to the detector so that scrolls reach onScroll. Returning false
        // leaves the event unconsumed.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    protected void initData() {
        findViewById(ResourceIds.id("m4399_record_clip_success_ll")).setElevation(ResourceIds.dp(4.0F));
        // Auto-dismiss 3 s after init, skipped when a scroll has already closed the dialog.
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userScrolled) {
                    dismiss();
                }
            }
        }, 3000L);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Just reacts on the scroll action, not scroll speed.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Any scroll, whatever its direction or speed, closes the dialog and marks it so
                // the timer will not close it again.
                dismiss();
                userScrolled = true;
                return true;
            }
        });
    }
}
