/*
 * Handles the quick-login labels. With labels, the flow starts login with one button listener for
 * each label URL, left and right. On failure the manager gets code 26 with no data, which it
 * reports as failure. The progress dialog is dismissed in both cases.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class OauthResultCallback implements ResponseCallback<QuickLoginHelper.QuickLoginLabels> {
    final OauthCallback owner;

    OauthResultCallback(OauthCallback callback) {
        this.owner = callback;
    }

    @Override
    public void onResult(Result<QuickLoginHelper.QuickLoginLabels> result) {
        if (result.isSuccess()) {
            QuickLoginHelper.QuickLoginLabels labels = result.getData();
            owner.flow.startLogin(owner.activity, owner.createClickListener(labels.urlLeft),
                    owner.createClickListener(labels.urlRight));
        } else {
            owner.manager.onAccountChecked(
                    new Result<LoginResponse>(26, false, result.getMessage()));
        }

        owner.manager.dismissDialog(owner.activity, owner.dialog);
    }
}
