/*
 * Exposes native account-center operations to the JavaScript of a web view: pages call the
 * @JavascriptInterface methods to read device, game, SDK, game box and user data as JSON strings,
 * and to open dialogs, screens and system settings. Android invokes bridge methods on the
 * WebView's own background thread, so methods that touch the UI post their work with
 * activity.runOnUiThread, while the JSON getters build their answer directly. Results reach the
 * page again through alWebView, most often as a call to opeApi.personalSettingLayoutRefresh once a
 * native dialog finishes. Face verification runs faceVerify, then fVStatusHandle, and routes each
 * popup button's configured function name through setOnClick.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk3;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.assist.ShakeDetector;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.component.ImageDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.extension.person.WebPageDialog;
import cn.m4399.operate.faceverify.FaceVerify;
import cn.m4399.operate.faceverify.FaceVerifyDialog;
import cn.m4399.operate.faceverify.PopupConfig;
import cn.m4399.operate.main.authenticate.AuthFlow;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponInfoDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This Class provides methods for JavaScript in webview of account center.
 */
@Keep
public class UserCenterJsInterface {
    /**
     * Sent to the page unchanged as the "cid" key of sdk().
     */
    private final String cid;
    /**
     * Host for every dialog, activity launch and runOnUiThread call made from the bridge.
     */
    private final Activity activity;
    /**
     * The page's web view, used to call back into its JavaScript after native flows end.
     */
    private final AlWebView alWebView;
    /**
     * Host dialog of the web view; its window supplies the sizes in sdk(), its type picks the
     * source text, and openNewWindow does nothing unless it is showing.
     */
    private final Dialog dialog;
    /**
     * Notified only by hidePlaceholder, once the page reports that its content is ready.
     */
    private final ResponseCallback<Void> listener;

    /**
     * Only keeps the references; nothing is read from the web view or dialog until a bridge method
     * runs.
     */
    public UserCenterJsInterface(Activity activity,
                                 @NonNull AlWebView alWebView, Dialog dialog, String cid, ResponseCallback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    @JavascriptInterface
    public void closeNewWindow() {
        // Broadcasts must be sent from the UI thread because this method is called on the bridge
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendUserCenterCloseBroadcast(activity);
            }
        });
    }

    @JavascriptInterface
    public String device() throws JSONException {
        JSONStringer sdk = new JSONStringer().object();
        // Returns model, OS version, API level and network type as one flat JSON object, for
        // example {"model":"...","version":"...","api":29,"network":"..."}.
        sdk.key("model")
                .value(Build.MODEL)
                .key("version")
                .value(DeviceInfo.osVersion)
                .key("api")
                .value(Build.VERSION.SDK_INT)
                .key("network")
                .value(DeviceInfo.getNetworkType());
        return sdk.endObject().toString();
    }

    /**
     * 刷脸
     */
    @JavascriptInterface
    public void faceVerify(String url) {
        // The loading dialog and the credential request both need the UI thread, so the whole flow
        // is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog loadingDialog = ProgressDialog.show3(activity, ResourceHelper2.getResId("m4399_ope_loading"));
                // The url argument is passed as the credential; from setOnClick it is the button's
                // order number.
                OperateFacade.loginWithCredentials(activity, SdkCore.getInstance().getLaunchInfo().appId,
                        SdkCore.getInstance().getUser().uid, url, new ResultCallback<String>() {
                            @Override
                            public void onResult(int resultCode, String message, String uid) {
                                loadingDialog.dismiss();
                                // A result code of 184 only shows the server message as a toast
                                // and skips the verification popup.
                                if (resultCode == 184) {
                                    AppNavigator.showToastText(message);
                                    return;
                                }
                                // Maps the result code to a status name: 200 gives success, 201
                                // gives limit, and any other code except 184 gives fail.
                                String status = resultCode == 200 ?
                                        FaceVerify.Status.success.name() : resultCode == 201
                                        ? FaceVerify.Status.limit.name() : FaceVerify.Status.fail.name();

                                fVStatusHandle(status);
                            }
                        });

            }
        });
    }

    /**
     * 人脸验证状态获取
     */
    private void fVStatusHandle(String status) {
        // Asks the anti-cheat service for the popup that fits the status; the setting entry point
        // marks that the request came from the account center.
        FaceVerify.requestFaceVerify(null, status, FaceVerify.EntryPoint.setting.value,
                new ResponseCallback<PopupConfig>() {
                    @Override
                    public void onResult(Result<PopupConfig> result) {
                        // Each button carries a function name and an order number, and clicking it
                        // hands both to setOnClick with this dialog so the handler can dismiss it.
                        final PopupConfig config = result.getData();
                        final FaceVerifyDialog faceVerifyDialog = new FaceVerifyDialog(activity, config,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setOnClick(activity, (FaceVerifyDialog) dialog, config.firstButton.func, config.firstButton.orderNo);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setOnClick(activity, ((FaceVerifyDialog) dialog), config.secondButton.func, config.secondButton.orderNo);
                                    }
                                });
                        // The change-account link follows the same setOnClick dispatch as the two
                        // main buttons.
                        faceVerifyDialog.setAccountListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setOnClick(activity, faceVerifyDialog, config.changeAccountButton.func, config.changeAccountButton.orderNo);
                            }
                        }).setDoubtListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The doubt link opens the customer service input fragment in a
                                // separate activity, starting at the popup's link url.
                                ServiceLauncher.builder()
                                        .setFragmentClass(CustomerServiceInputFragment.class)
                                        .setTitleRes(Integer.valueOf(ResourceHelper2.getResId("m4399_ope_index_customer_service_web_title")))
                                        .setEntryUrl(config.link.url)
                                        .show(activity, OperateActivity.class);
                            }
                        });
                        // Tells the account wrapper that a face verification popup is on screen;
                        // exitPopupHandle later clears the same reason.
                        faceVerifyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.FV);
                            }
                        });
                        faceVerifyDialog.show();
                    }
                });
    }

    /**
     * Dispatches a popup button by its function name; unknown names do nothing and leave the
     * dialog open. Most branches dismiss the dialog themselves, but switch_account and exit_popup
     * dismiss it only when their asynchronous request succeeds.
     */
    private void setOnClick(Activity activity, Dialog dialog, String funcName, String oderNo) {
        switch (funcName) {
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "exit_game":
                //取消登录标识
                OperateSdk3.finishInit(false, new UserInfo());
                OperateSdk4.getInstance().clearCache();
                dialog.dismiss();
                //清除人脸验证提示数据
                SdkCore.getInstance().getAntiCheat().destroy();
                UserCenterDialog.sendCloseBroadcast(activity);
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "face_detect":
                // Starts a new verification round with the button's order number before closing
                // the current popup.
                faceVerify(oderNo);
                dialog.dismiss();
                break;
            case "kill_process":
                dialog.dismiss();
                SdkCore.getInstance().getAntiCheat().destroy();
                // Exits through the SDK's current activity, not the bridge's host activity.
                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                break;
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .withGameDetail(ResourceHelper2.getResId("m4399_ope_game_box_from_index"))
                        .withGameForumTab()
                        .launchOnUiThread(SdkCore.getInstance().getActivity());
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                // Closes the popup and lets the page redraw its personal settings section.
                alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
        }
    }

    /**
     * 无风险暨监测弹窗退号处理
     */
    private void exitPopupHandle(final Activity activity, final DialogInterface dialog) {
        // Re-checks the current user with the anti-cheat service; the loading dialog is always
        // dismissed first when the answer arrives.
        final ProgressDialog loadingDialog = ProgressDialog.show3(activity, ResourceHelper2.getResId("m4399_ope_loading"));
        SdkCore.getInstance().getAntiCheat().checkUser(SdkCore.getInstance().getUser(), true, false,
                new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        loadingDialog.dismiss();
                        // An invalid session only shows the message and keeps the popup open so
                        // the user can try again.
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                        } else {
                            dialog.dismiss();
                            alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                            //当返回成功值退出登录
                            if (AccountStatusChecks.isCompleted(result)) {
                                AccountStatusChecks.logoutAll();
                            }
                            //重新进行弹窗检测
                            SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.FV);
                            //刷新人脸验证
                            SdkCore.getInstance().getAntiCheat().releaseTimer();
                        }
                    }
                });
    }

    /**
     * 切换用户
     */
    private void switchAccount(final Activity activity, final DialogInterface dialog) {
        // Used by popup buttons; on failure the popup stays open and only the error text is shown.
        AccountFacade.reLogin(activity, 25,
                new ResponseCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            dialog.dismiss();
                            //刷新弹窗借口
                            alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                        } else {
                            AppNavigator.showToastText(result.getMessage());
                        }
                    }
                });
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // The pay config may not be loaded yet, in which case "union" is sent as an empty string.
        PayConfig payConfig = RechargeManager.getInstance().getSdkConfig();
        final JSONStringer object = new JSONStringer().object();
        object.key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                .key("key").value(OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .key("gameName").value(SdkCore.getInstance().getLaunchInfo().basic.gameName)
                .key("pkgName").value(OperateSdk2.getAppContext().getPackageName())
                .key("clientId").value(SdkCore.getInstance().getLaunchInfo().basic.clientId)
                .key("boxId").value(SdkCore.getInstance().getLaunchInfo().gameBox.boxId)
                .key("forumId").value(SdkCore.getInstance().getLaunchInfo().gameBox.forumsId)
                .key("circleId").value(SdkCore.getInstance().getLaunchInfo().gameBox.circleId)
                .key("orientation").value(OperateSdk4.getInstance().getAccountCallback().getOrientation())
                .key("team").value(SdkCore.getInstance().getLaunchInfo().basic.team);
        return object.endObject().toString();
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        // The portrait flag chooses the close button area: 64 by 20 dp in portrait, 16 by 48 dp in
        // landscape.
        final boolean orientation = SdkCore.getInstance().getAccountWrapper().isPortrait();
        int pxCloseWidth = ResourceHelper2.dpToPx(orientation ? 64.0F : 16.0F);
        int pxCloseHeight = ResourceHelper2.dpToPx(orientation ? 20.0F : 48.0F);
        // The source text depends on whether the host dialog is a CouponInfoDialog.
        String sourceTxt = ResourceHelper2.getResString(ResourceHelper2.getResId(dialog instanceof CouponInfoDialog ? "m4399_ope_could_game_coupon_pay" : "m4399_ope_could_game_coupon_general"));
        final JSONStringer object = new JSONStringer().object()
                .key("isPortrait").value(orientation)
                .key("source").value(sourceTxt)
                .key("device").value(SdkCore.getInstance().getDeviceInfo())
                .key("env").value(SdkCore.getInstance().getAppKey())
                .key("versionName").value(AppUtils.getChannelId())
                .key("versionCode").value(AppUtils.getProcessImportance())
                .key("ua").value(OperateSdk2.getOptions().getUserAgent())
                .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VideoRecordHelper.isRecording())
                .key("cid").value(cid);
        // Window sizes are added only on Android M and newer. Each dimension read from
        // DialogWindowHelper is doubled before conversion, and the close area is taken off width
        // and viceWidth; in portrait that subtracts the converted value of twice the 64 dp close
        // width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            object
                    .key("width").value(ResourceHelper2.pxToDp(DialogWindowHelper.getWindowDimension(dialog.getWindow(), "width") * 2) - ResourceHelper2.pxToDp(pxCloseWidth * 2))
                    .key("height").value(ResourceHelper2.pxToDp(DialogWindowHelper.getWindowDimension(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(ResourceHelper2.pxToDp(DialogWindowHelper.getWindowDimension(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(ResourceHelper2.pxToDp(DialogWindowHelper.getWindowDimension(dialog.getWindow(), "viceWidth") * 2) - ResourceHelper2.pxToDp(pxCloseWidth * 2))
                    .key("closeWidth").value(ResourceHelper2.pxToDp(pxCloseWidth * 2))
                    .key("closeHeight").value(ResourceHelper2.pxToDp(pxCloseHeight * 2));
        }
        return object.endObject().toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        final JSONStringer object = new JSONStringer().object();
        // Reports whether the game center app is installed and its version name and code, so the
        // page can decide what to offer.
        object.key("installed").value(AppCheck.isGameCenterInstalled())
                .key("udid").value(SdkCore.getInstance().getPayEnvironment())
                .key("versionName").value(AppUtils.fetchGameCenterVersionName())
                .key("versionCode").value(AppUtils.getGameCenterVersionCode());
        return object.endObject().toString();
    }

    @JavascriptInterface
    public void log(String flag, String msg) {
        // Forwards the page's log tag and message to the SDK's verbose log.
        Logger.verbose("%s, %s", flag, msg);
    }

    @JavascriptInterface
    public String lookupUrl(String originUrl) {
        // Lets the page resolve a URL through the network settings before loading it.
        return NetworkBootstrap.getSettings().resolveUrl(originUrl);
    }

    @JavascriptInterface
    public void reportDomain(String originDomain, int errorCode) {
        // Passes the page's report for a domain and its code to the network settings.
        NetworkBootstrap.getSettings().reportOk(originDomain, errorCode);
    }

    @JavascriptInterface
    public void hideWindow() {
        // Unlike closeNewWindow, this sends the broadcasts that close all windows, not only the
        // user center.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public void openNewWindow(String json) throws JSONException {
        // Parsing happens on the bridge thread, so bad JSON throws back to the JavaScript caller
        // before any UI work is posted.
        final JSONObject configs = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the host dialog field; the local ViceDialog declared below shadows that
                // field only from its declaration on.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                final String title = configs.optString("title");
                final String url = configs.optString("url");
                final boolean showNavigationBar = configs.optBoolean("showNavigationBar");
                final boolean closeVisibility = configs.optBoolean("closeVisibility");
                // The user center is closed before the new window is shown, so only the new window
                // is left on screen.
                DialogWindowHelper.sendUserCenterCloseBroadcast(activity);
                ViceDialog dialog;
                // A title bar is built only when showNavigationBar is true; missing flags read as
                // false.
                if (showNavigationBar) {
                    dialog = new ViceDialog(activity, url, new BaseDialog.DialogBuilder().setTitle2(title), closeVisibility);
                } else {
                    dialog = new ViceDialog(activity, url, closeVisibility);
                }
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // Returns login data, including the access token, for the current user; accountType comes
        // from preferences and falls back to the default given here when nothing is stored.
        final UserModel user = SdkCore.getInstance().getUser();
        final JSONStringer object = new JSONStringer().object();
        object.key("uid")
                .value(user.uid)
                .key("accessToken")
                .value(user.accessToken)
                .key("state")
                .value(user.state)
                .key("avatar")
                .value(user.avatar)
                .key("nick")
                .value(user.nick)
                .key("name")
                .value(user.name)
                .key("server")
                .value(user.server)
                .key("accountType")
                .value(PreferenceHelper.readString("key_login_type", "4399"))
                .key("vipLevel")
                .value(user.level);
        return object.endObject().toString();
    }

    @JavascriptInterface
    public String sync(String delays) throws JSONException {
        // The coupon delay map is shared by all users, so each key is stored with the current uid
        // and a dash in front of it.
        final CouponDelayManager delayManager = SdkCore.getInstance().getLoginSession();
        final JSONObject repeatDelays = new JSONObject(delays);
        Iterator iterator = repeatDelays.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // For uid 123 and input {"a":5}, the entry "123-a" is set to 5, overwriting any
            // earlier value, and the delay manager is resumed after each put.
            delayManager.getDelays().put(SdkCore.getInstance().getUser().uid + "-" + key, repeatDelays.getInt(key));
            delayManager.resume();
        }
        // Strips the uid prefix from the whole map's text, so with the example above the page sees
        // key "a" again; an empty input object only returns the current map.
        return delayManager.getDelays().toString().replaceAll(SdkCore.getInstance().getUser().uid + "-", "");
    }

    @JavascriptInterface
    public boolean getShowSphere() {
        // Reads the floating sphere flag directly from the bridge thread; the setter below changes
        // it on the UI thread.
        return SdkCore.getInstance().getAccountWrapper().isSphereShown();
    }

    @JavascriptInterface
    public void setShowSphere(final boolean visible, final String accountId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkCore.getInstance().getAccountWrapper().setSphereShown(visible, accountId);
            }
        });
    }

    /**
     * Hands the page's click event id and JSON payload to the event reporter unchanged.
     */
    @JavascriptInterface
    public void forwardEvent(int id, String json) {
        ClickEventReporter.dispatchEvent(id, json);
    }

    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image dialog gets the current page URL along with the image URL.
                final ImageDialog dialog = new ImageDialog(activity, alWebView.getUrl(), url);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video plays in a separate activity that hosts FullscreenVideoFragment and
                // reads the URL from the VIDEO_URL extra.
                AbsActivity.builder(activity, OperateActivity.class)
                        .setEntryFragment(FullscreenVideoFragment.class)
                        .withString("VIDEO_URL", url)
                        .start();
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String data) throws JSONException {
        // Reads title and content, shows the close control only when a btn_x object exists, and
        // takes the name and first url value of only the first button; missing fields leave empty
        // strings.
        final JSONObject jsonObject = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = jsonObject.optString("title");
                String content = jsonObject.optString("content");
                String buttonName = "";
                String buttonUrl = "";
                boolean show = false;
                JSONObject btnX = jsonObject.optJSONObject("btn_x");
                if (btnX != null) {
                    show = true;
                }
                JSONArray buttons = jsonObject.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        buttonName = button.optString("name");
                        JSONArray url = button.optJSONArray("url");
                        if (url != null) {
                            buttonUrl = url.optJSONObject(0).optString("value");
                        }
                    }
                }

                final CouponVerifyDialog dialog = new CouponVerifyDialog(activity, title, content, buttonName, buttonUrl, show,
                        new ResponseCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                // After a successful binding, the page inside the couponIframe
                                // frame is told through its onBindPhoneSuccess function.
                                alWebView.loadUrl("javascript:window.frames['couponIframe'].frameElement.contentWindow." + "opeApi.onBindPhoneSuccess()");
                            }
                        });
                dialog.show();

            }
        });

    }


    @JavascriptInterface
    public void serviceClick(String data) throws JSONException {
        final JSONObject jsonObject = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens customer service at serviceUrl with the optional config object, which is
                // null when the page sends none.
                new ServiceLauncher()
                        .openCustomerService(activity, jsonObject.optString("serviceUrl"), jsonObject.optJSONObject("config"));
            }
        });

    }

    @JavascriptInterface
    public void performAction(String json) throws JSONException {
        // Runs on the bridge thread without posting; the JSON is parsed into an ActionInfo and
        // handed to ActionLauncher.
        JSONObject jsonObject = new JSONObject(json);
        ActionLauncher.ActionInfo actionInfo = new ActionLauncher.ActionInfo();
        actionInfo.parse(jsonObject);
        ActionLauncher.open(activity, actionInfo);
    }

    @JavascriptInterface
    public void changePasswordClick(String data, String codeToken, boolean isLinkMobile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parameters are captured by the runnable, so they must stay effectively
                // final.
                WebPageDialog dialog = new WebPageDialog(activity, codeToken, data, isLinkMobile);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(String data, String codeToken, boolean isLinkMobile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BindPhoneDialog dialog = new BindPhoneDialog(activity, data, codeToken, isLinkMobile);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only result codes 1 and 2 of the bind dialog make the page refresh its
                        // personal settings.
                        if (dialog.resultCode == 1 || dialog.resultCode == 2) {
                            alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void cancelAccountClick(String data, String codeToken, boolean isLinkMobile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the account cancellation page with the same data, token and mobile link
                // flag the page sent.
                CancelAccountHtmlDialog dialog = new CancelAccountHtmlDialog(activity, data, codeToken, isLinkMobile);
                dialog.show();
            }
        });
    }


    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Asks for confirmation first; only the positive button marks the logout for
                // syncing and closes every window, while cancel only closes the prompt.
                MessageDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder()
                        .setPositiveButton(ResourceHelper2.getResId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //通知登出成功
                                AccountFacade.setSyncState(true);
                                dialog.dismiss();
                                DialogWindowHelper.sendCloseBroadcasts(activity);

                            }
                        })
                        .setTitleRes(ResourceHelper2.getResId("m4399_ope_uc_logout_warning_msg"))
                        .setNegativeButton(ResourceHelper2.getResId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void kickOut(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        // Hands the page's toast text to the login error handler with code 606; a missing toast
        // field gives an empty string.
        AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(), 606, jsonObject.optString("toast"));
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the system settings screen by its intent action string.
                activity.startActivity(new Intent("android.settings.SETTINGS"));
            }
        });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String realName, final String idCardNumber) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page refreshes its settings whenever the ID card flow reports back, whatever
                // the result.
                NewBindIdCardFragment.start(activity, realName, idCardNumber, new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is told first, then the placeholder's parent view in the host
                // dialog is hidden.
                listener.onResult(Result.SUCCESS);
                DialogWindowHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void authenticate(final String jsFunction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only errors are reported back: the status and message go to the JavaScript
                // function whose name the page passed in.
                new AuthFlow().start(activity, new OperateErrorCallback() {
                    @Override
                    public void onError(final int status, @Nullable String err) {
                        alWebView.callJsMethod(jsFunction, status, err);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below Lollipop the call does nothing, as sdk() already reports recording as
                // unsupported there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                VideoRecordHelper.startRecording(activity);
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // Re-login is used when the game center is installed or login is not limited to authorized
        // login; otherwise the user is sent to launch the game center instead. Unlike the popup
        // overload, this one leaves no dialog to dismiss and only shows a toast on failure.
        if (AppCheck.isGameCenterInstalled() || !SdkCore.getInstance().getLaunchInfo().login.onlyAuthLogin) {
            AccountFacade.reLogin(activity, 22, new ResponseCallback<UserModel>() {
                @Override
                public void onResult(Result<UserModel> result) {
                    if (!result.isSuccess()) {
                        AppNavigator.showToastText(result.getMessage());
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameCenterLauncher()
                            .launch(activity, GameCenterLauncher.getConfig().downMsgAsk, false, ResourceHelper2.getResId("m4399_ope_game_box_from_switch"));
                }
            });

        }
    }

    @JavascriptInterface
    public boolean supportSensor() {
        // Lets the page decide whether to offer shake features by checking if the shake detector
        // can run on this device.
        return ShakeDetector.isAvailable();
    }


}
