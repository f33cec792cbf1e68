/*
 * Hosts the account login web page and turns OAuth callback URLs it navigates to into login
 * requests made by the SDK. initWebView loads entryUrl with two URL handlers: callback URLs under
 * four prefixes go to startLogin, and URLs containing sdk_54kf open in a separate service page.
 * startLogin shows a progress dialog and sends the request; failures go to callbackResult,
 * successes to handleLoginResult, which may show a verification dialog and resend through
 * submitCaptcha before onLoginSuccess. Each request path ends by reporting to
 * AccountLoginManager.onAccountChecked and closing, except a cancelled verification, which reloads
 * the page. Through WechatSupport the page's JavaScript can also start an OAuth flow and query or
 * start a download.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.Logger;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.account.verify.FormParams;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.DownloadTask2;
import cn.m4399.operate.DownloadHandler;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Callback page prefixes; a URL starting with any of the four is handed to startLogin instead
     * of staying in the page.
     */
    private static final String OAUTH_CALLBACK_MAIN =
            "https://m.gameapi.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_OT =
            "https://ot-m.gameapi.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_EXT =
            "https://ext-sdk.gameapi2.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_LCT = "https://lct-m.gameapi.example/openapi/oauth-callback.html";
    /**
     * OAuth action read from the arguments in isReady and passed to the helper when the page asks
     * for OAuth login.
     */
    private String action;
    private GameBoxOauthHelper wechatHelper;
    /**
     * Created in startLogin; onLoginSuccess and callbackResult dismiss it, so they rely on
     * startLogin having run first.
     */
    private ProgressDialog loadingDialog;

    /**
     * Also receives failed results from verification; when a user is returned, its account type is
     * saved under key_login_type before closing and reporting.
     */
    private void onLoginSuccess(Result<LoginResponse> result) {
        loadingDialog.dismiss();

        if (result.getData() != null) {
            UserModel user = result.getData().user;
            if (user != null) {
                PreferenceHelper.writeString("key_login_type", user.accountType);
            }
        }
        finishActivity2();

        AccountLoginManager.getInstance().onAccountChecked(result);
    }

    /**
     * Resends the login request to the same URL with the verification form as a JSON captcha
     * parameter; the answer takes the same split as startLogin, so another verification round is
     * possible.
     */
    private void submitCaptcha(final String url, FormParams params) {
        ApiRequest.get()
                .setUrl(url)
                .addParam("captcha", params.toJson())
                .executeAsyncTyped(LoginResponse.class, new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        if (!result.isSuccess()) {
                            callbackResult(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * Sends the code and message to ErrorReporter, then reports to AccountLoginManager and closes.
     */
    private void callbackResult(String url, Result<LoginResponse> result) {
        loadingDialog.dismiss();

        new ErrorReporter()
                .withAction("login.web.calllback")
                .withUrl(url)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .send();
        AccountLoginManager.getInstance().onAccountChecked(result);
        finishActivity2();
    }

    /**
     * Page load errors are passed to the base handler and also sent to ErrorReporter with the user
     * agent; called again after a cancelled verification, which reloads entryUrl.
     */
    private void initWebView() {
        webView.loadWithListener(entryUrl,
                new KeyValueListener() {
                    @Override
                    public void onResult2(String k, String v) {
                        LoginWebFragment.super.onResult2(k, v);

                        new ErrorReporter()
                                .withAction("login.web.load_url")
                                .withUrl(k)
                                .withUserAgent(webView.getUserAgent())
                                .withErrorResponse(v)
                                .send();
                    }
                },
                new UrlLoadingHandler[]{
                new UrlLoadingHandler() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The callback URL is fetched by startLogin rather than shown in the page.
                        startLogin(url);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrl(String url) {
                        return url.startsWith(OAUTH_CALLBACK_MAIN)
                                || url.startsWith(OAUTH_CALLBACK_LCT)
                                || url.startsWith(OAUTH_CALLBACK_OT)
                                || url.startsWith(OAUTH_CALLBACK_EXT);
                    }
                },
                new UrlLoadingHandler() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Opens the URL in its own OperateActivity page; this handler returns
                        // false, unlike the login handler.
                        ServiceLauncher.builder()
                                .setEntryUrl(url)
                                .show(getActivity(), OperateActivity.class);
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrl(String url) {
                        return url.contains("sdk_54kf");
                    }
                }});
    }

    private void startLogin(final String url) {
        // A new dialog is made on each call, replacing the earlier reference.
        loadingDialog = new ProgressDialog(getActivity(), ResourceHelper2.getStringId("m4399_ope_loading"));
        loadingDialog.show();
        ApiRequest.get()
                .setUrl(url)
                .executeAsyncTyped(LoginResponse.class, new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        if (!result.isSuccess()) {
                            callbackResult(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * When verification is needed and the activity is alive a dialog is shown; a dead activity
     * skips it and reports the wrapped result; without verification the result is reported and
     * quick login cleared.
     */
    private void handleLoginResult(final String url, final Result<LoginResponse> result) {
        LoginResponse loginData = result.getData();
        if (loginData.needsVerify()) {
            if (AppCheck.isActivityAlive(getActivity())) {
                new VerifyDialogFactory().showDialog(getActivity(), loginData.verifyModel, "",
                        new ResponseCallback<FormParams>() {
                            @Override
                            public void onResult(Result<FormParams> result) {
                                if (result.isSuccess()) {
                                    submitCaptcha(url, result.getData());
                                } else {
                                    // A cancel is recognised only by the message matching the
                                    // cancelled string resource; any other failure is reported
                                    // through onLoginSuccess.
                                    if (ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_verify_cancelled")).equals(result.getMessage())) {
                                        // manual cancel
                                        initWebView();
                                        loadingDialog.dismiss();
                                    } else {
                                        onLoginSuccess(new Result<LoginResponse>(result));
                                    }
                                }
                            }
                        });
            } else {
                onLoginSuccess(new Result<LoginResponse>(result));
            }
        } else {
            onLoginSuccess(result);
            AccountLoginManager.getInstance().clearQuickLogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the helper that WechatSupport.doOauthLogin started.
        wechatHelper.onOauthResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are set before initWebView so the page can use them from its
        // first load.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        initWebView();
        StatusBarHelper.applyImmersive(getActivity());
    }

    @Override
    protected boolean isReady() {
        // getArguments must be non-null here; action and wechatHelper are set before the base
        // check because the bridge and onActivityResult use them.
        action = getArguments()
                .getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        wechatHelper = new GameBoxOauthHelper();

        return super.isReady();
    }

    /**
     * Always returns true. While entryUrl is reported as loaded, the page closes and code 18
     * is reported; otherwise back does nothing here.
     */
    @Override
    public boolean interceptBack() {
        if (webView.getEntryUrl().equals(webView.getUrl())) {
            finishActivity2();
            AccountLoginManager.getInstance().onAccountChecked(
                    new Result<LoginResponse>(
                            18,
                            false,
                            ResourceHelper2.getStringId("m4399_ope_account_login_user_cancelled")));
        }

        return true;
    }

    /**
     * Exposed to the page as javaWechatLoginSupport; JavascriptInterface calls arrive off the UI
     * thread, hence the post in startDownloadGameBox.
     */
    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public void doOauthLogin() {
            wechatHelper.startGameBoxOauth(LoginWebFragment.this, action);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the status of the download task for the URL, the same value
            // GameBoxDownloader branches on.
            return DownloadHandler.getTask(url, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return AppCheck.isGameCenterInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return AppCheck.isWeChatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (AppCheck.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadHandler dh = new DownloadHandler();
                        // Downloads from the gameBox download URL in the SDK launch info.
                        dh.startDownload(SdkCore.getInstance().getLaunchInfo().gameBox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }
    }

    /**
     * Set as the web view's downloader; its toast step acts on the task's current status and can
     * install the file or restart the task.
     */
    private static class GameBoxDownloader extends DownloadHandler {
        @Override
        protected void showStatusToast(DownloadTask2 task) {
            // The status is looked up again by URL rather than read from the task; status 0 only
            // logs and shows no toast.
            int status = DownloadHandler.getTask(task.getUrl(), "com.m4399.gamecenter").getStatus();
            if (status == 0) {
                Logger.error("game box already download and use it");
                return;
            }
            int messageId;
            if (status == 8) {
                // 下载成功
                File file = new File(task.getFilePath());
                // If the file is gone the task is restarted with a pending toast and the method
                // returns early, skipping the shared toast.
                if (file.exists()) {
                    // A successful install picks the success text, otherwise the open-file text.
                    if (AppUtils.installApkFromPath(task.getFilePath())) {
                        messageId = ResourceHelper2.getStringId("m4399_download_toast_success");
                    } else {
                        messageId = ResourceHelper2.getStringId("m4399_download_toast_open_file");
                    }
                } else {
                    AppNavigator.showToast(ResourceHelper2.getStringId("m4399_download_toast_pending"));
                    task.start();
                    return;
                }
            } else if (status == 2) {
                // 正在下载中
                messageId = ResourceHelper2.getStringId("m4399_download_toast_running");
            } else {
                // Any other status starts the task.
                task.start();
                // 未开始下载
                messageId = ResourceHelper2.getStringId("m4399_download_toast_pending");
            }
            AppNavigator.showToast(messageId);
        }

        @Override
        public void startDownload(String original) {
            // Fixes the package argument so callers pass only the URL.
            super.startDownload(original, "com.m4399.gamecenter");
        }
    }
}
