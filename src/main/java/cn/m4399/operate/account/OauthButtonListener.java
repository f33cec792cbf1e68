/*
 * Click handler for a quick-login page button: it opens the web login page at the button's URL
 * through the owning manager, then finishes the hosting activity when the view's context is an
 * Activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class OauthButtonListener implements View.OnClickListener {
    final OauthCallback owner;
    final String url;

    OauthButtonListener(final OauthCallback callback, String url) {
        this.owner = callback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        owner.manager.openWebLogin(owner.activity, url);

        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
