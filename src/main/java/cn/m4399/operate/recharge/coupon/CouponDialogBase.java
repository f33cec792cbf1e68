/*
 * Base web dialog for coupon pages that sizes its window through DialogWindowHelper and keeps that
 * layout in step with display changes. show() sets notch handling and layout, then registers a
 * close receiver on the owner activity and, on API 17 and up, a display listener that reruns the
 * layout; dismiss() unregisters both. Because fullScreen is read in show() and again on every
 * display change, subclasses set it in their constructors, before show(). A finger lifted in the
 * top band (portrait) or right band (landscape) sends a close broadcast instead of dismissing
 * directly.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkCore;

public class CouponDialogBase extends WebDialog {
    /**
     * Passed to layoutDialog both in show() and in the display listener, so a change after show()
     * only takes effect on the next display change.
     */
    private boolean fullScreen;
    /**
     * Both handles are assigned only in show(); if dismiss() runs first they are still null when
     * handed to the unregister helpers.
     */
    private BroadcastReceiver receiver;
    private DialogWindowHelper.NoOpDisplayListener displayListener;

    public CouponDialogBase(@NonNull Activity host, String url, int toolMode, BaseDialog.DialogBuilder builder) {
        super(host, url, toolMode, builder);
        // The owner activity is the context used for registering, broadcasting and unregistering,
        // so it has to be set before show().
        setOwnerActivity(host);
    }

    protected void setFullScreen(boolean full) {
        fullScreen = full;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        DialogWindowHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The account callback wins only when it exists and reports portrait; a callback
            // reporting landscape still falls through to the account wrapper's value.
            boolean isPortrait =
                    (OperateSdk4.getInstance().getAccountCallback() != null
                            && OperateSdk4.getInstance().getAccountCallback().isPortrait())
                            ? true
                            : SdkCore.getInstance().getAccountWrapper().isPortrait();
            // Portrait: close when touching in the top of area; landscape: close when
            // touching in the right side of window.
            boolean dismiss = isPortrait
                    ? event.getY() < DialogWindowHelper.getScreenDimension(true, "heightPadding")
                    : event.getX() > DialogWindowHelper.getScreenDimension(false, "viceWidth");
            if (dismiss) {
                // Nothing is dismissed here; closing is left to whoever receives the broadcast,
                // such as the receiver registered in show() with this dialog.
                DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
            }
        }

        // The event always reaches the superclass, whether or not a close broadcast went out.
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();

        // The window is configured after super.show(), so notch handling and layout apply to a
        // dialog that is already shown.
        Window window = getWindow();
        DialogWindowHelper.setupNotch(window);
        DialogWindowHelper.layoutDialog(this, fullScreen);
        receiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        if (window != null) {
            // Passing the same bits as value and mask turns both flags on and leaves every other
            // window flag untouched.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            );
        }

        // Display listeners need API 17; on older devices the dialog keeps its first layout after
        // rotation or display changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DialogWindowHelper.registerDisplayListener2(getOwnerActivity(), displayListener = new DialogWindowHelper.NoOpDisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    // Relays out with the current fullScreen value each time any display changes.
                    DialogWindowHelper.layoutDialog(CouponDialogBase.this, fullScreen);
                }
            });
        }
    }
}
