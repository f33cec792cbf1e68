/*
 * Full-screen base for verification dialogs. It adds a title bar with a back control. Pressing
 * back closes the dialog and reports a cancellation (code 3, not successful) to the callback given
 * at construction. Subclasses put their own content into the builder and must call
 * super.initData() so the title bar and immersive status bar are set up before their own views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.NavigationBar;

abstract class BaseVerifyDialog extends BaseDialog {

    protected final ResponseCallback<FormParams> callback;

    public BaseVerifyDialog(
            @NonNull Activity act,
            BaseDialog.DialogBuilder builder,
            ResponseCallback<FormParams> callback) {
        // The caller's builder is changed before it reaches the superclass, so this width and
        // fullscreen theme replace whatever width and theme the caller set.
        super(act, builder.setWidth(-1).
                setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;

        setOwnerActivity(act);
    }

    @Override
    protected void onInitView() {
    }

    @Override
    protected void initData() {
        // Immersive mode is applied here in initData rather than the constructor, so it runs
        // during view setup.
        StatusBarHelper.applyImmersive(this);

        // Inner dialog title bar
        new NavigationBar(findViewById(ResourceIds.getId("m4399_ope_fragment_container"))).
                setTitle(ResourceIds.getStringId("m4399_ope_verify_dialog_title")).
                setReturnListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Calling BaseVerifyDialog.super.dismiss() runs BaseDialog's dismiss
                        // directly and skips any dismiss override in subclasses, so the
                        // cancellation is reported only by the next line.
                        BaseVerifyDialog.super.dismiss();

                        callback.onResult(new Result<FormParams>(3, false,
                                ResourceIds.getStringId("m4399_ope_verify_cancelled")));
                    }
                });
    }
}
