/*
 * Builds the cloud-game coupon page: a WebView that loads the coupon entry URL from the launch
 * configuration and exposes a JavaScript bridge named opeNativeApi. The page reads user, game,
 * device, SDK and game-box data from the bridge as JSON strings. It also calls the bridge to
 * report a kick-out, ask for phone binding, sync delays, launch actions and refresh the user. When
 * loading fails, a lazily inflated error view replaces the WebView and offers a retry or the
 * system settings. refresh acts only after createView, and release drops both views so the next
 * createView starts fresh.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.AppUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {
    /**
     * Set by createView and cleared by release; refresh does nothing while it is null.
     */
    private AlWebView webView;
    /**
     * Inflated from its ViewStub on the first load error and then kept, because a ViewStub can be
     * inflated only once; release clears it.
     */
    View errorView;

    /**
     * Builds the load-failure callback for one WebView and its URL. The key and description it
     * receives are not read: any failure swaps the WebView for the error view.
     */
    private KeyValueListener createErrorListener(
            Activity activity, View root, AlWebView webView, String url) {
        return new KeyValueListener() {
            @Override
            public void onResult2(String key, String desc) {
                // The stub is looked up in this root only on the first failure; later failures
                // reuse the inflated view and attach both click handlers again.
                if (errorView == null) {
                    ViewStub stub =
                            root.findViewById(
                                    ResourceHelper2.id("m4399_webview_stub_error_view"));
                    errorView = stub.inflate();
                }
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                errorView.findViewById(ResourceHelper2.id("m4399_webview_error_view_container"))
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        webView.setVisibility(View.VISIBLE);
                                        errorView.setVisibility(View.GONE);
                                        // Retry puts the WebView back on screen, hides the error
                                        // view and reloads the original URL through
                                        // loadUrlClearingHistory.
                                        webView.loadUrlClearingHistory(url);
                                    }
                                });

                errorView.findViewById(ResourceHelper2.id("m4399_webview_error_view_header"))
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The header opens the system settings screen; the error
                                        // view stays visible until retry is tapped.
                                        activity.startActivity(
                                                new Intent(Settings.ACTION_SETTINGS));
                                    }
                                });
            }
        };
    }

    /**
     * No URL handlers are supplied, so loadWithListener gets an empty array rather than null.
     */
    private UrlLoadingHandler[] createInterceptors() {
        return new UrlLoadingHandler[] {};
    }

    /**
     * Inflates with a null parent, which the lint suppression allows; the caller attaches the
     * returned root.
     */
    @SuppressLint("InflateParams")
    public View createView(
            Activity activity,
            String gameBoxToken,
            OperateErrorCallback onTokenExpired,
            OperateErrorCallback onBindVerify) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View root =
                inflater.inflate(
                        ResourceHelper2.layout("m4399_ope_support_fragment_html"), null);

        webView = root.findViewById(ResourceHelper2.id("m4399_webview_parent"));
        // The bridge is added before the page loads, so scripts can call opeNativeApi as soon as
        // they run. Each createView replaces the webView field, so refresh and release act on the
        // newest view.
        webView.addJsInterface(new JsInterface(
                activity, gameBoxToken, onTokenExpired, onBindVerify), "opeNativeApi");

        // The entry URL comes from the launch configuration, so SdkCore must already hold launch
        // info with a coupon section.
        String url = SdkCore.getInstance().getLaunchInfo().coupon.myEnterUrl;
        webView.loadWithListener(
                url, createErrorListener(activity, root, webView, url), createInterceptors());
        return root;
    }

    public void refresh() {
        if (webView != null) {
            // Asks the page to re-render by calling its global couponRenderRefresh function
            // through a javascript: URL.
            webView.loadUrl("javascript:window.couponRenderRefresh();");
        }
    }

    /**
     * Lets go of the coupon page; a later createView builds a new one.
     */
    public void release() {
        if (webView != null) {
            webView.reset();
            webView = null;
        }
        // The error view belongs to the old root, so it is cleared too; otherwise the next failure
        // would show the old view instead of inflating one in the new root.
        errorView = null;
    }

    /**
     * Kept during shrinking because the WebView calls these methods by their names. The methods
     * run on the WebView's bridge thread, so those that touch UI or callbacks post to the
     * activity's UI thread; the ones that return strings give the page JSON text.
     */
    @Keep
    private static class JsInterface {
        private final Activity activity;
        private final String gameBoxToken;
        private final OperateErrorCallback kickOutListener;
        private final OperateErrorCallback verifyListener;

        public JsInterface(Activity activity,
                           String gameBoxToken,
                           OperateErrorCallback onTokenExpired,
                           OperateErrorCallback onBindVerify) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = onTokenExpired;
            this.verifyListener = onBindVerify;
        }

        /**
         * Parses the page's JSON, taking code (0 if missing) and toast (empty if missing), then
         * reports them to the token-expiry callback on the UI thread. Malformed JSON throws before
         * anything is posted.
         */
        @JavascriptInterface
        public void kickOut(String json) throws JSONException {
            JSONObject object = new JSONObject(json);
            final int code = object.optInt("code");
            final String toast = object.optString("toast");
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            kickOutListener.onError(code, toast);
                        }
                    });
        }

        @JavascriptInterface
        public String user() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("gameBoxToken")
                    .value(gameBoxToken)
                    .key("accountType")
                    .value("4399")
                    .endObject()
                    .toString();
        }

        /**
         * Collects game identity from the pay config, the launch info and the account config. A
         * null pay config gives an empty union.
         */
        @JavascriptInterface
        public String game() throws JSONException {
            PayConfig payConfig = RechargeManager.getInstance().getSdkConfig();
            ConfigModel config = SdkCore.getInstance().getLaunchInfo();
            ConfigModel.GameBoxConfig gameBox = config.gameBox;
            ConfigModel.BasicConfig basic = config.basic;
            OperateConfig operateConfig = OperateSdk4.getInstance().getAccountCallback();
            return new JSONStringer()
                    .object()
                    .key("union")
                    .value(payConfig == null ? "" : payConfig.gameUnion)
                    .key("key")
                    .value(operateConfig.getGameKey())
                    .key("pkgName")
                    .value(OperateSdk2.getAppContext().getPackageName())
                    .key("clientId")
                    .value(basic.clientId)
                    .key("boxId")
                    .value(gameBox.boxId)
                    .key("forumId")
                    .value(gameBox.forumsId)
                    .key("circleId")
                    .value(gameBox.circleId)
                    .key("orientation")
                    .value(operateConfig.getOrientation())
                    .key("team")
                    .value(basic.team)
                    .endObject()
                    .toString();
        }

        /**
         * Opens the verify dialog on the UI thread; the dialog calls the bind-verify callback only
         * when its confirm button is tapped.
         */
        @JavascriptInterface
        public void bindPhone(String json) {
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new CouponVerifyDialog(activity, verifyListener).show();
                        }
                    });
        }

        /**
         * Reports the device model, DeviceInfo.version, the API level as a number and the network
         * type.
         */
        @JavascriptInterface
        public String device() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("model")
                    .value(Build.MODEL)
                    .key("version")
                    .value(DeviceInfo.version)
                    .key("api")
                    .value(Build.VERSION.SDK_INT)
                    .key("network")
                    .value(DeviceInfo.getNetworkType())
                    .endObject()
                    .toString();
        }

        /**
         * Describes the SDK state and, from Android M on, the window layout.
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            // isPortrait is true only for SCREEN_ORIENTATION_PORTRAIT and
            // SCREEN_ORIENTATION_SENSOR_PORTRAIT; any other requested value, such as unspecified
            // or reverse portrait, gives false.
            int orientation = activity.getRequestedOrientation();
            JSONStringer jsonStringer =
                    new JSONStringer()
                            .object()
                            .key("isPortrait")
                            .value(
                                    orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                            || orientation
                                                    == ActivityInfo
                                                            .SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                            .key("forCloud")
                            .value(SdkCore.getInstance().isSdkEnabled())
                            .key("source")
                            .value(
                                    ResourceHelper2.getString(
                                            ResourceHelper2.stringId(
                                                    "m4399_ope_could_game_coupon_general")))
                            .key("device")
                            .value(SdkCore.getInstance().getDeviceInfo())
                            .key("env")
                            .value(SdkCore.getInstance().getAppKey())
                            .key("versionName")
                            .value(AppUtils.getChannelId())
                            .key("versionCode")
                            .value(AppUtils.getProcessImportance())
                            .key("ua")
                            .value(OperateSdk2.getOptions().getUserAgent())
                            .key("screenRecordSupport")
                            .value(
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                            && VideoRecordHelper.isRecording())
                            .key("cid")
                            .value("");

            // Window sizes are added only on API 23 and up; below that the JSON ends after cid.
            // Each dimension is doubled and then converted from dp to pixels, so a width of 180
            // becomes dp2px(360), which is 1080 px on a 3x screen. closeWidth and closeHeight are
            // always 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                int width =
                        ResourceHelper2.dp2px(
                                DialogWindowHelper.getWindowDimension(window, "width") * 2);
                int height =
                        ResourceHelper2.dp2px(
                                DialogWindowHelper.getWindowDimension(window, "height") * 2);
                int mainWidth =
                        ResourceHelper2.dp2px(
                                DialogWindowHelper.getWindowDimension(window, "left") * 2);
                int viceWidth =
                        ResourceHelper2.dp2px(
                                DialogWindowHelper.getWindowDimension(window, "viceWidth") * 2);
                jsonStringer
                        .key("width")
                        .value(width)
                        .key("height")
                        .value(height)
                        .key("mainWidth")
                        .value(mainWidth)
                        .key("viceWidth")
                        .value(viceWidth)
                        .key("closeWidth")
                        .value(0L)
                        .key("closeHeight")
                        .value(0L);
            }
            // The object is closed here for both paths, since the optional keys are appended to
            // the same open stringer.
            return jsonStringer.endObject().toString();
        }

        /**
         * Reports whether the game center app is installed and its version name and code, with the
         * udid key filled from getPayEnvironment.
         */
        @JavascriptInterface
        public String gameBox() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("installed")
                    .value(AppCheck.isGameCenterInstalled())
                    .key("udid")
                    .value(SdkCore.getInstance().getPayEnvironment())
                    .key("versionName")
                    .value(AppUtils.fetchGameCenterVersionName())
                    .key("versionCode")
                    .value(AppUtils.getGameCenterVersionCode())
                    .endObject()
                    .toString();
        }

        /**
         * Merges the page's delays into the shared delay map and returns the whole map with the
         * current user's prefix removed.
         */
        @JavascriptInterface
        public String sync(String json) throws JSONException {
            CouponDelayManager delayManager =
                    SdkCore.getInstance().getLoginSession();
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            // Each key is stored as uid-key, so delays of different users don't collide: for uid
            // 123 and {"a":30}, the entry 123-a maps to 30. resume runs after every put, and an
            // empty object stores nothing and skips resume. A non-numeric value makes getInt
            // throw, leaving the keys already handled in the map.
            while (iterator.hasNext()) {
                String key = iterator.next();
                int time = object.getInt(key);
                delayManager
                        .getDelays()
                        .put(SdkCore.getInstance().getUser().uid + "-" + key, time);
                delayManager.resume();
            }
            // Removes every copy of the current uid- prefix from the map's text form, so an entry
            // printed as 123-a=30 reaches the page as a=30; entries of other users keep their
            // prefix.
            return delayManager
                    .getDelays()
                    .toString()
                    .replaceAll(SdkCore.getInstance().getUser().uid + "-", "");
        }

        @JavascriptInterface
        public void performAction(String json) throws JSONException {
            JSONObject object = new JSONObject(json);
            ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
            info.parse(object);
            ActionLauncher.open(activity, info);
        }

        @JavascriptInterface
        public void refreshUser(String json) throws JSONException {
            JSONObject object = new JSONObject(json);
            UserModel userModel = new UserModel();
            userModel.parse(object);
            SdkCore.getInstance().updateUser(userModel);
        }
    }

    /**
     * Phone-binding prompt shown by bindPhone. Tapping outside does not close it; the close icon
     * dismisses without calling the listener, while confirm reports to it first.
     */
    private static class CouponVerifyDialog extends BaseDialog {
        private final OperateErrorCallback verifyListener;

        public CouponVerifyDialog(@NonNull Activity activity,
                                  OperateErrorCallback listener) {
            super(
                    activity,
                    new DialogBuilder()
                            .setContentLayout(
                                    ResourceHelper2.layout("m4399_ope_coupon_verify_dialog"))
                            .setCancelable2(true)
                            .setWidth(
                                    ResourceHelper2.dimen("m4399_ope_dialog_width_304")));
            setCanceledOnTouchOutside(false);
            setOwnerActivity(activity);
            verifyListener = listener;
        }

        @Override
        protected void onInitView() {}

        @Override
        protected void initData() {
            findViewById(ResourceHelper2.id("m4399_ope_id_iv_close"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                }
                            });
            AlignTextView title =
                    findViewById(ResourceHelper2.id("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView content =
                    findViewById(ResourceHelper2.id("m4399_ope_id_atv_coupon_verify_content"));
            Button button =
                    findViewById(ResourceHelper2.id("m4399_ope_id_btn_coupon_verify_confirm"));

            title.setContent(
                    ResourceHelper2.getString(
                            ResourceHelper2.stringId("m4399_ope_could_game_coupon_verify_title")),
                    ResourceHelper2.color("m4399_ope_color_333333"),
                    4.5f,
                    16);
            content.setContent(
                    ResourceHelper2.getString(
                            ResourceHelper2.stringId("m4399_ope_could_game_coupon_verify_content")),
                    ResourceHelper2.color("m4399_ope_color_666666"),
                    2,
                    14);
            button.setText(ResourceHelper2.stringId("m4399_ope_could_game_coupon_verify_button"));
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirm reports code 0 with the verify content text to the
                            // bind-verify callback, and only then dismisses.
                            verifyListener.onError(
                                    0,
                                    ResourceHelper2.getString(
                                            ResourceHelper2.stringId(
                                                    "m4399_ope_could_game_coupon_verify_content")));
                            dismiss();
                        }
                    });
        }
    }
}
