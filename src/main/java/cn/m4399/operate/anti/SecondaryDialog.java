/*
 * An action dialog that closes itself when a CLOSE_ACTION broadcast arrives; the action ends in
 * the game key, so only broadcasts for this game match. The constructor sets the owner activity
 * and registers the receiver on the Application. dismiss and onDetachedFromWindow both unregister,
 * and nulling the receiver makes the later call a no-op. Dismissal itself waits 800 ms.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

public class SecondaryDialog extends ActionDialog {
    /**
     * Computed once when the class initializes, so the account callback must already be set by
     * then.
     */
    public static final String CLOSE_ACTION =
            "close.secondary.dialog" + OperateSdk4.getInstance().getAccountCallback().getGameKey();
    private BroadcastReceiver closeReceiver;

    public SecondaryDialog(@NonNull Activity activity, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
        // The owner activity is needed later to reach the Application for unregistering.
        this.setOwnerActivity(activity);

        registerCloseReceiver(activity);
    }

    private void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        this.closeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Errors from dismissing on a broadcast are printed, not thrown back into
                        // the receiver.
                        try {
                            dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
        // Registered on the Application, not the Activity, so it outlives the Activity until
        // dismiss() or the window detaching unregisters it.
        activity.getApplication().registerReceiver(closeReceiver, filter);
    }

    @Override
    public void dismiss() {
        // Unregistering first means a broadcast during the 800 ms wait cannot queue another
        // delayed dismissal.
        unregisterCloseReceiver();

        // Idle for a while, then dismiss
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SecondaryDialog.super.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        800);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterCloseReceiver();
    }

    private void unregisterCloseReceiver() {
        // Nulling the field after unregistering keeps a second call from unregistering again,
        // which Android rejects with IllegalArgumentException.
        if (this.getOwnerActivity() != null && this.closeReceiver != null) {
            this.getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override
    protected void initData() {}
}
