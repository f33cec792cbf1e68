/*
 * Full-screen web dialog in which the user picks a coupon for the current recharge order.
 * initData() adds a navigation bar, where the tool refreshes and back dismisses, and exposes
 * CouponSelectorJsInterface to the page as "opeNativeApi". The page reads device, order and user
 * data through sdk() and user(), and reports its choice through couponSelector(). That call swaps
 * RechargeManager's channel list for the usable coupons and hands the chosen id to the caller's
 * listener on the UI thread, after which the dialog dismisses. couponObtain() opens a
 * CouponInfoDialog over it and, once that closes, refreshes the page and notifies refreshListener.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkBootstrap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponSelectorDialog extends CouponDialogBase {
    /**
     * Sent to the page by sdk() only when couponSelectChanged is true; otherwise the page receives
     * a null couponId.
     */
    private final String activelySelectiveCouponId;
    private final boolean couponSelectChanged;
    /**
     * Called once per selection the page reports, right before this dialog dismisses.
     */
    private final ResponseCallback<String> listener;
    /**
     * Called each time a CouponInfoDialog opened from this page is dismissed.
     */
    private final ResponseCallback<Void> refreshListener;

    public CouponSelectorDialog(@NonNull Activity host, String activelySelectCouponId, boolean switched,
                                ResponseCallback<String> listener, ResponseCallback<Void> refreshListener) {
        // The page URL comes from the recharge SDK config, and tool mode 0 is passed to the web
        // dialog.
        super(
                host,
                RechargeManager.getInstance().getSdkConfig().couponSelectUrl,
                0,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceIds.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(-1)
                        .setCancelable2(true)
                        .setTheme(ResourceIds.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(ResourceIds.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
        );

        this.activelySelectiveCouponId = activelySelectCouponId;
        this.couponSelectChanged = switched;
        this.listener = listener;
        this.refreshListener = refreshListener;
        // This dialog is always laid out full screen.
        setFullScreen(true);
    }

    private void setupTitleBar() {
        // Builds on the window's decor view, so it can only run once a window exists, which is why
        // initData() calls it.
        new NavigationBar(getWindow().getDecorView())
                .setTitle(Integer.valueOf(ResourceIds.getStringId("m4399_ope_coupon_title")))
                .addTool(
                        ResourceIds.getLayoutId("m4399_ope_coupon_nav_tools_single_iv"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When the web view is visible the page is asked to refresh itself
                                // through JS; otherwise the dialog falls back to showPage().
                                if (webView != null) {
                                    if (webView.getVisibility() == View.VISIBLE) {
                                        webView.callJsMethod("opeApi.onRefresh");
                                    } else {
                                        showPage();
                                    }
                                }
                                // Click event 54 is reported on every tap, including when webView
                                // is null.
                                ClickEventReporter.reportClick(54);
                            }
                        }
                )
                .setReturnListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        }
                );

        View navigationBar = findViewById(ResourceIds.getId("m4399_navigation_bar"));
        if (navigationBar != null) {
            // A click listener makes the bar consume its touches, so Dialog.onTouchEvent in the
            // base class never sees them and taps on the bar cannot trigger the close broadcast.
            navigationBar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Discard click event of navigation bar.
                        }
                    }
            );
        }
    }

    @Override
    protected void initData() {
        super.initData();

        // The title bar is set up before the page is given its JS interface.
        setupTitleBar();

        this.webView.addJsInterface(
                new CouponSelectorJsInterface(
                        this.getOwnerActivity(), this.webView, this.activelySelectiveCouponId, this.couponSelectChanged,
                        new ResponseCallback<String>() {
                            @Override
                            public void onResult(Result<String> result) {
                                // Forwards the selection and then closes, so any coupon choice
                                // reported by the page also ends the dialog.
                                CouponSelectorDialog.this.listener.onResult(result);
                                dismiss();
                            }
                        },
                        refreshListener
                ),
                "opeNativeApi"
        );
    }

    /**
     * Kept from code shrinking because the page calls these methods by name through the WebView
     * bridge.
     */
    @Keep
    private static class CouponSelectorJsInterface {
        private final Activity activity;
        private final String activelySelectiveCouponId;
        private final boolean couponSelectChanged;
        private final ResponseCallback<String> listener;
        private final ResponseCallback<Void> refreshListener;
        private final AlWebView alWebView;

        public CouponSelectorJsInterface(Activity activity, AlWebView alWebView, String activelySelectiveCouponId,
                                         boolean couponSelectChanged, ResponseCallback<String> listener,
                                         ResponseCallback<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.activelySelectiveCouponId = activelySelectiveCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        @JavascriptInterface
        public void forwardEvent(int id, String params) {
            // Passes page events straight through to the event reporter with the page's id and
            // params.
            ClickEventReporter.dispatchEvent(id, params);
        }

        @JavascriptInterface
        public void reportDomain(String domain, int alive) {
            NetworkBootstrap.getSettings().reportHttpError(domain, alive);
        }

        @JavascriptInterface
        public String lookupUrl(String name) {
            // Lets the page resolve a named endpoint through the network settings.
            return NetworkBootstrap.getSettings().resolveUrl(name);
        }

        @JavascriptInterface
        public void performAction(String json) throws JSONException {
            // Malformed JSON throws JSONException back across the bridge before any action is
            // opened.
            JSONObject actionData = new JSONObject(json);
            ActionLauncher.ActionInfo action = new ActionLauncher.ActionInfo();
            action.parse(actionData);

            ActionLauncher.open(activity, action);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Gives the page device, app, UI orientation, preselected coupon and order amount in
            // one JSON object; money is the current order's amount at call time.
            return new JSONStringer().object()
                    .key("device").value(SdkCore.getInstance().getDeviceInfo())
                    .key("env").value(SdkCore.getInstance().getAppKey())
                    .key("versionName").value(AppUtils.getChannelId())
                    .key("versionCode").value(AppUtils.getProcessImportance())
                    .key("ua").value(OperateSdk2.getOptions().getUserAgent())
                    .key("isPortrait").value(OperateSdk4.getInstance().getAccountCallback().isPortrait())
                    .key("couponId").value(couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(RechargeManager.getInstance().getOrder().getAmount())
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // Read on each call, so the page sees whichever user is logged in at that moment.
            final UserModel user = SdkCore.getInstance().getUser();

            return new JSONStringer().object()
                    .key("uid").value(user.uid)
                    .key("accessToken").value(user.accessToken)
                    .key("state").value(user.state).key("avatar").value(user.avatar)
                    .key("nick").value(user.nick)
                    .key("name").value(user.name)
                    .key("server").value(user.server)
                    .key("accountType").value(PreferenceHelper.readString("key_login_type", "4399"))
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public void couponSelector(String data) throws JSONException {
            // Example:
            // {"useAbleList":[{..},{..}],"coupon_id":"7","best_coupon_id":"3","coupon_pos":1}
            // leaves two coupons in the channel list, hands "7" to the listener and reports coupon
            // 3 at position 1.
            final JSONObject json = new JSONObject(data);

            List<Coupon> coupons = new ArrayList<>();
            JSONArray jsonArray = json.optJSONArray("useAbleList");
            // A missing or empty list still clears the channel list below, leaving it empty.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    Coupon item = new Coupon();
                    item.parse(jsonArray.optJSONObject(i));
                    coupons.add(item);
                }
            }
            RechargeManager.getInstance().getChannelList().clear();
            RechargeManager.getInstance().getChannelList().addAll(coupons);
            // Posted to the UI thread because the listener dismisses the dialog; a missing
            // coupon_id reaches it as an empty string.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            CouponSelectorJsInterface.this.listener.onResult(new Result<String>(Result.SUCCESS, json.optString("coupon_id")));
                        }
                    }
            );

            // Event 108 is built right after posting and does not wait for the listener, so it may
            // be reported before the dialog closes.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coupon_id", json.optString("best_coupon_id"));
            // optInt gives 0 when coupon_pos is absent.
            jsonObject.put("coupon_pos", json.optInt("coupon_pos"));
            ClickEventReporter.reportEvent(108, String.valueOf(jsonObject));
        }

        @JavascriptInterface
        public void kickOut(String params) throws JSONException {
            JSONObject json = new JSONObject(params);
            // Uses the SDK core's current activity rather than this dialog's, passing code 606 and
            // the page's toast text.
            AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(), 606, json.optString("toast"));
        }

        @JavascriptInterface
        public void couponObtain(String coupon_id) {

            // Posted to the UI thread because a dialog is created and shown from a bridge call.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final CouponInfoDialog dialog =
                                    new CouponInfoDialog(
                                            activity,
                                            SdkCore.getInstance().getLaunchInfo().coupon.moreEnterUrl, false, coupon_id, true
                                    );
                            dialog.show();

                            // The listener is attached after show(), which is harmless because it
                            // only fires when the info dialog later closes.
                            dialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Both refreshes run whenever the info dialog closes,
                                            // whether or not a coupon was actually obtained.
                                            if (alWebView != null) {
                                                alWebView.callJsMethod("opeApi.onRefresh");
                                            }
                                            if (refreshListener != null) {
                                                refreshListener.onResult(Result.SUCCESS);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }
}
