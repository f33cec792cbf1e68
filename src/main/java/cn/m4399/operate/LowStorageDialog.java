/*
 * Action dialog for low storage that keeps the checker, host activity and path needed to re-check
 * space. initData registers one DismissOnResumeCallback with the application and gives that same
 * instance to the close button's DismissClickListener, so either way of closing unregisters it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

class LowStorageDialog extends ActionDialog {
    final StorageChecker checker;
    final Activity hostActivity;
    final String path;

    /**
     * activity is the dialog's context and hostActivity the one whose lifecycle is watched;
     * StorageChecker passes the same activity for both.
     */
    LowStorageDialog(StorageChecker checker, Activity activity, BaseDialog.DialogBuilder builder, Activity hostActivity, String path) {
        super(activity, builder);
        this.checker = checker;
        this.hostActivity = hostActivity;
        this.path = path;
    }

    @Override
    protected void initData() {
        DismissOnResumeCallback callbacks = new DismissOnResumeCallback(this);
        hostActivity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        setOnClick(ResourceHelper2.getId("m4399_ope_id_ib_close"), new DismissClickListener(this, callbacks));
    }
}
