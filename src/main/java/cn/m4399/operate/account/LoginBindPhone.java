/*
 * Decides from a server config whether binding a phone number is required and, if it is, opens a
 * web page for it and reports the outcome. parseConfig fills static fields (enabled flag, skip
 * button, title, page URL) that bindPhoneIfNeeded and BindPhoneFragment read later, so it must run
 * first. bindPhoneIfNeeded keeps the caller's callback in a static field, asks BindPhoneHelper
 * whether binding is needed, and opens BindPhoneFragment in OperateActivity. The fragment's
 * JavaScript bridge, account observer and nav tool record the status or close the page, and its
 * onDestroy hands the final Result to the stored callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.BindPhoneHelper;
import cn.m4399.operate.OperateErrorCallback;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    /**
     * Set only by parseConfig; stays false until a config with a redirect event and a phone url
     * has been parsed.
     */
    private static boolean bindPhoneEnabled;
    /**
     * True when the event has a btn_skip object; then the fragment reports success on close, lets
     * back through and shows the skip text.
     */
    private static boolean hasSkipButton;
    @Nullable
    private static String title;
    @Nullable
    private static String bindPhoneUrl;
    /**
     * Callback of the latest bindPhoneIfNeeded call that passed the enabled check; a later call
     * replaces it, and BindPhoneFragment.onDestroy calls it.
     */
    @Nullable
    private static ResponseCallback<Void> pendingCallback;

    public static void parseConfig(JSONObject config) {
        JSONObject connects = config.optJSONObject("connects");
        if (connects == null) {
            bindPhoneEnabled = false;
            return;
        }

        JSONObject event = connects.optJSONObject("event");
        if (event == null || !event.optString("type").equals("redirect")) {
            bindPhoneEnabled = false;
            return;
        }

        JSONObject url = event.optJSONObject("url");
        // A url whose type is not phone returns without touching any field, so flags and the URL
        // from an earlier parse stay in effect.
        if (url == null || !url.optString("type").equals("phone")) {
            return;
        }

        hasSkipButton = event.optJSONObject("btn_skip") != null;
        title = event.optString("title");
        bindPhoneEnabled = true;

        // The value is split at '#' and isHideTop=1 is put in as a query before the fragment, so
        // p#f becomes p?isHideTop=1#f; a value with no '#' leaves bindPhoneUrl as it was, possibly
        // null, and anything after a second '#' is dropped.
        String[] phoneUrl = url.optString("value").split("#");
        if (phoneUrl.length > 1) {
            bindPhoneUrl = phoneUrl[0] + "?isHideTop=1#" + phoneUrl[1];
        }
    }

    /**
     * A dead activity returns without calling the callback. Disabled binding or an empty page URL
     * reports success at once. Otherwise the bind check's answer is delivered, or, once the bind
     * page opens, BindPhoneFragment.onDestroy delivers the result later.
     */
    public static void bindPhoneIfNeeded(final Activity activity,
                                         final ResponseCallback<Void> onBindPhoneResult) {
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }

        if (!bindPhoneEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            onBindPhoneResult.onResult(Result.SUCCESS);
            return;
        }

        // Saved before the check because BindPhoneFragment reaches the callback only through this
        // field.
        pendingCallback = onBindPhoneResult;
        BindPhoneHelper.checkBindPhone(
                new OperateErrorCallback() {
                    @Override
                    public void onError(int code, @Nullable String reason) {
                        // Only code 0 opens the bind page; 2 (already bound) reports success and
                        // any other code a failure to the callback.
                        if (code != 0) {
                            onBindPhoneResult.onResult(code == 2 ? Result.SUCCESS
                                    : new Result<Void>(code, false, reason));
                            return;
                        }

                        // For code 0 no result is delivered here; it comes later from
                        // BindPhoneFragment.onDestroy.
                        HtmlFragment.newBuilder()
                                .setFragmentClass(BindPhoneFragment.class)
                                .setTitle(title)
                                .setEntryUrl(bindPhoneUrl)
                                .setNavigation(0)
                                .show(activity, OperateActivity.class);
                    }
                });
    }

    // Web page for binding a phone number; reports the outcome to the pending callback when destroyed.
    public static class BindPhoneFragment extends HtmlFragment implements Observer {
        private static final int STATUS_SKIP = 1;
        private static final int STATUS_BOUND = 2;
        /**
         * Last status the page sent through onResult or result; stays 0 if the page calls neither.
         */
        private int resultCode;
        private String resultMessage;

        /**
         * Status 2 or 1, or any session with a skip button, gives success with code 0; for
         * example, a page closed while the status is still 0 and there is no skip button yields
         * code 1 and resets the sync state.
         */
        @Override
        public void onDestroy() {
            Result result;
            if (resultCode == STATUS_BOUND
                    || resultCode == STATUS_SKIP
                    || hasSkipButton) {
                result = new Result<Void>(0, true, resultMessage);
            } else {
                // Neither bound nor skippable: reset the sync state and report a failure.
                AccountFacade.setSyncState(false);
                result = new Result<Void>(1, false, resultMessage);
            }
            pendingCallback.onResult(result);
            // Undoes the registration made in initViews.
            SdkCore.getInstance().removeAccountObserver(this);
            super.onDestroy();
        }

        @Override
        protected void reload() {
            // A reload closes the page instead, so onDestroy reports whatever status was recorded.
            finishActivity2();
        }

        /**
         * Called by the page's JavaScript to finish: records status and message, then closes so
         * onDestroy turns them into the Result.
         */
        @JavascriptInterface
        @Keep
        public void onResult(int status, String message) {
            this.resultCode = status;
            this.resultMessage = message;
            finishActivity2();
        }

        /**
         * Records status and message without closing; the skip status also changes the right
         * navigation view through setInvisible.
         */
        @JavascriptInterface
        @Keep
        public void result(int status, String message) {
            this.resultCode = status;
            this.resultMessage = message;
            if (status == STATUS_SKIP) {
                setInvisible(ResourceHelper2.getViewId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Any account notification carrying a UserModel closes the page, and onDestroy then
            // reports from the recorded status.
            if (arg instanceof UserModel) {
                finishActivity2();
            }
        }

        @Override
        protected void initViews() {
            super.initViews();

            // A dead activity returns before the observer is added, yet onDestroy still removes
            // it.
            if (!AppCheck.isActivityAlive(getActivity())) {
                return;
            }

            setSkipEnabled(hasSkipButton);
            SdkCore.getInstance().addAccountObserver(this);
            // The page reaches onResult and result under the name bindPhoneCallback.
            webView.addJsInterface(this, "bindPhoneCallback");

            // The single-text tool closes the page like onResult does, but leaves the recorded
            // status unchanged.
            new NavigationBar(findView(ResourceHelper2.getViewId("m4399_navigation_bar"))).addTool(
                    ResourceHelper2.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity2();
                        }
                    });

            // With a skip button the right nav view shows the skip text and the return view goes
            // through setInvisible; without one the right nav view does.
            if (hasSkipButton) {
                TextView tv = (TextView) findView(ResourceHelper2.getViewId("m4399_operate_nav_right"));
                tv.setText(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_account_bind_skip")));
                tv.setTextSize(14);
                tv.setTextColor(ResourceHelper2.getColor(ResourceHelper2.getColorId("m4399_ope_color_bind_skip")));
                setInvisible(ResourceHelper2.getViewId("m4399_nav_return"), false);
            } else {
                setInvisible(ResourceHelper2.getViewId("m4399_operate_nav_right"), false);
            }
        }

        /**
         * Whether the page may be left without binding: a dialog host may then be cancelled.
         */
        private void setSkipEnabled(boolean enabled) {
            setCancelable(enabled);
        }

        @Override
        public boolean interceptBack() {
            // Back is intercepted only when there is no skip button, so leaving by back needs
            // skipping to be allowed.
            return !hasSkipButton;
        }
    }
}
