/*
 * Receives LoginFlow's login-switch result and carries the manager, flow, activity, dialog,
 * response and requester that later steps share. A success asks the flow for quick-login support
 * under the manager's title and reports to an OauthResultCallback. A failure falls back to
 * resolving the plain web login URL from the response. OauthResultCallback and OauthButtonListener
 * read these fields.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class OauthCallback implements ResponseCallback<Void> {
    final AccountLoginManager manager;
    final LoginFlow flow;
    final Activity activity;
    final Dialog dialog;
    final LoginResponse response;
    final OAuthRequester requester;

    OauthCallback(AccountLoginManager manager, LoginFlow loginFlow, Activity activity, Dialog dialog, LoginResponse response, OAuthRequester requester) {
        this.manager = manager;
        this.flow = loginFlow;
        this.activity = activity;
        this.dialog = dialog;
        this.response = response;
        this.requester = requester;
    }

    View.OnClickListener createClickListener(final String url) {
        return new OauthButtonListener(this, url);
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            flow.checkQuickLoginSupport(new OauthResultCallback(this), manager.titleResId);
        } else {
            manager.requestLogin(activity, dialog, response.webMainUrl, response.webBackupUrl, requester);
        }
    }
}
