/*
 * Shows any web page as a full-screen vice dialog with a titled navigation bar whose return button
 * dismisses it. After the inherited setup, it checks OAuth login and dismisses itself on failure.
 * After each page load, its web client runs a script that passes the page body to a timeout check.
 * Reported pairs go to the inherited handler and to an error report. The URL handler built there
 * shows a confirm dialog that sets the account sync state and sends the close broadcast.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.OAuthHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.component.webview.BrowserWebViewClient;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.ui.base.NavigationBar;

/**
 * The built-in browser for the SDK
 */
public class WebPageDialog extends ViceDialog {
    /**
     * Navigation bar title, applied in initData.
     */
    private final String title;

    /**
     * Construct the dialog to load an url of web page, and define the title of the navigation bar.
     *
     * @param activity hosting activity of this dialog.
     * @param url      web page url to be loaded.
     * @param title    the title of the navigation bar.
     * @param closable passed on to {@link ViceDialog}.
     */
    public WebPageDialog(@NonNull Activity activity, String url, String title, boolean closable) {
        // Uses the builder constructor, so the dialog is full screen with mode 0.
        super(activity, url, new BaseDialog.DialogBuilder(), closable);
        this.title = title;
    }

    @Override
    protected void initData() {
        // Runs first so webView is set up before it is used below.
        super.initData();

        // Request OAuth data.
        OAuthHelper.startOAuth(new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                LoginResponse data = result.getData();
                // A null or logged-out response dismisses the dialog before the error is reported.
                // Codes 606 to 609 go to handleLoginError, and other codes only toast their
                // message.
                if (data == null || !data.isLoggedIn()) {
                    // Failed, close the web dialog and notify login status.
                    dismiss();
                    if (result.getCode() == 606 || result.getCode() == 607) {
                        AccountFacade.handleLoginError(
                                SdkCore.getInstance().getActivity(), result.getCode(),
                                result.getMessage()
                        );
                    } else if (result.getCode() == 608 || result.getCode() == 609) {
                        AccountFacade.handleLoginError(
                                SdkCore.getInstance().getActivity(), result.getCode(),
                                result.getMessage()
                        );
                    } else {
                        AppNavigator.showToastText(result.getMessage());
                    }
                }
            }
        });
        webView.setWebViewClient(new BrowserWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // Runs window.TimeoutCheck.checkResponse on the loaded body's HTML; the listener
                // and the URL handler are passed along with the script.
                WebPageDialog.this.webView.loadWithListener(
                        "javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                        new KeyValueListener() {
                            @Override
                            public void onResult2(String k, String v) {
                                // The inherited handler sees the pair first. An error report is
                                // then sent with k as the URL, v as the response and the web
                                // view's user agent.
                                WebPageDialog.super.onResult2(k, v);

                                new ErrorReporter().withUrl(k).withUserAgent(WebPageDialog.this.webView.getUserAgent())
                                        .withErrorResponse(v).send();
                            }
                        },
                        new UrlLoadingHandler[]{new UrlLoadingHandler() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView loadingView, String url) {
                                new MessageDialog(getOwnerActivity(),
                                        new BaseDialog.DialogBuilder()
                                                .setPositiveButton(
                                                        ResourceHelper2.getString("m4399_ope_confirm"),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog, int which) {
                                                                // Closes the message dialog, sets the sync state to
                                                                // true, then sends the close broadcast from the
                                                                // owner activity.
                                                                dialog.dismiss();
                                                                AccountFacade.setSyncState(true);
                                                                DialogWindowHelper
                                                                        .sendCloseBroadcasts(getOwnerActivity());
                                                            }
                                                        })
                                                .setTitleRes(ResourceHelper2.getString("m4399_ope_uc_change_pwd_warning_msg"))
                                ).show();
                                return true;
                            }

                            @Override
                            public boolean shouldOverrideUrl(String url) {
                                return url.contains("result=success");
                            }
                        }});
            }
        });

        // Header of the web dialog.
        NavigationBar navigationBar = new NavigationBar(findViewById(ResourceHelper2.getId("m4399_ope_id_container")));
        navigationBar.setTitle(title).setReturnListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }
}
