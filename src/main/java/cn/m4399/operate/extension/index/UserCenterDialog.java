/*
 * Dialog form of the user center page, showing the same web layout full-width. On construction it
 * registers a receiver on the application for the shared close filter, which dismisses the dialog.
 * dismiss removes that receiver and the display listener that show registers to re-apply notch
 * handling on display changes. Tapping the root layout sends the close broadcast, which returns to
 * this dialog's own receiver. The same "accountAction" script bridge as BaseCornerFragment is
 * exposed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

/** Dialog hosting the user center web page. */
public abstract class UserCenterDialog extends WebDialog {
    private BroadcastReceiver dismissReceiver;
    private final boolean fullScreen;

    public UserCenterDialog(@NonNull Activity activity, boolean fullScreen, String url, int navMode) {
        super(activity, url, navMode, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceHelper2.getResId("m4399_ope_uc_general_html"))
                .setCancelable2(true)
                .setWindowAnimations(ResourceHelper2.getStyle("m4399.Operate.Anim.New.UserCenterDialog"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setTheme(ResourceHelper2.getStyle("m4399.Operate.UserCenterDialog.Theme")));
        setOwnerActivity(activity);
        // Registered at construction, before show, so the receiver stays live until dismiss is
        // called.
        registerDismissReceiver(activity);
        this.fullScreen = fullScreen;
    }

    private void registerDismissReceiver(Activity activity) {
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the application context, so dismiss must unregister through the
        // application too.
        activity.getApplication().registerReceiver(dismissReceiver, cn.m4399.operate.UserCenterDialog.closeFilter());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check and reset keep a repeated dismiss, for example one triggered by the
        // receiver itself, from unregistering twice.
        if (getOwnerActivity() != null && dismissReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }

        // Passes the listener stored by show, which is null if show never ran or the API level is
        // below 17.
        DialogWindowHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogWindowHelper.makeStatusBarTransparent(getWindow());
    }

    /**
     * Set by show so that dismiss can unregister the same listener instance.
     */
    private DialogWindowHelper.NoOpDisplayListener displayListener;

    @Override
    public void show() {
        super.show();
        DialogWindowHelper.setupNotch(getWindow());
        // Re-apply the notch handling whenever the display changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DialogWindowHelper.registerDisplayListener2(getOwnerActivity(), displayListener = new DialogWindowHelper.NoOpDisplayListener() {
                @Override public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    DialogWindowHelper.setupNotch(UserCenterDialog.this.getWindow());
                }
            });
        }
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        // Reuses the page's bridge, so kickOut works the same in dialog form.
        addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout parent =
                (RelativeLayout) findViewById(ResourceHelper2.getId("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        cn.m4399.operate.UserCenterDialog.applyPadding(getOwnerActivity(), parent, fullScreen);
    }

    /** Ask the host activity that executing the user center to close itself. */
    protected void closeDialog() {
        // Dismissal happens when this broadcast reaches the dialog's own receiver, along with any
        // other listeners.
        cn.m4399.operate.UserCenterDialog.sendCloseBroadcast(getOwnerActivity());
    }

}
