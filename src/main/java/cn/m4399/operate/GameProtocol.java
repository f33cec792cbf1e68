/*
 * Fetches the game protocol from the server, shows it for agreement and reports agreement back.
 * show starts requestProtocol, which posts the saved request pair plus the last reported version.
 * On success a ProtocolDialog opens; disagreeing leads to a confirm dialog that either reopens the
 * protocol or exits the app, and agreeing notifies the pending listener and calls reportAgreement.
 * Network-type failures open a retry dialog that reruns an API check and then requestProtocol. The
 * listener, the agreed flag and the retry counter are static, so every call shares them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;

/** 游戏协议管理相关的简单封装。包括游戏协议获取、显示、选项切换等相关操作。 */
public class GameProtocol {
    /**
     * Set only when a report fails with a special code and cleared when a report succeeds;
     * retryReport resends only while it is set.
     */
    private static boolean agreed;
    /**
     * Counts resends made. It is never reset, so at most three resends happen for the life of the
     * class.
     */
    private static int retryCount = 0;
    /**
     * Listener of the latest request. Dialogs and callbacks read this field rather than their own
     * argument, so a newer request redirects the callbacks of earlier dialogs.
     */
    static OperateErrorCallback pendingListener;
    private static final String INDEX_URL =
            "https://m.gameapi.example/openapiv2/gameProtocol-index.html";
    private static final String AGREE_URL =
            "https://m.gameapi.example/openapiv2/gameProtocol-agree.html";
    /**
     * Preference key for the last version reported; reads default to 0 when nothing has been
     * stored.
     */
    private static final String VERSION_KEY = "key_game_protocol_version";

    public static void show(
            final Activity activity,
            final OperateConfig config,
            final OperateErrorCallback listener) {
        requestProtocol(activity, config, listener, null);
    }

    static void requestProtocol(
            final Activity activity,
            final OperateConfig config,
            final OperateErrorCallback listener,
            final DialogInterface previousDialog) {
        // A null config skips initialization, which lets the retry path request again without
        // initializing a second time.
        if (config != null) {
            OperateSdk3.doInit(activity, config);
        }

        pendingListener = listener;
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        // Adds the last reported version, or 0 if none is stored, to the request pair.
        params.put("version", String.valueOf(PreferenceHelper.readInt(VERSION_KEY, 0)));
        ApiRequest.post()
                .setUrl(INDEX_URL)
                .addBodyParams(params)
                .executeAsyncTyped(
                        ProtocolInfo.class,
                        new ResponseCallback<ProtocolInfo>() {
                            @Override
                            public void onResult(Result<ProtocolInfo> result) {
                                if (result.isSuccess()) {
                                    // The new dialog is shown before the old one is dismissed, so
                                    // the protocol is up before the retry dialog closes.
                                    new ProtocolDialog(activity, result).show();
                                    if (previousDialog != null) {
                                        previousDialog.dismiss();
                                    }
                                    return;
                                } else if (result.getCode() == 160001) {
                                    // This code goes straight to the listener, and any previous
                                    // dialog is dismissed below.
                                    pendingListener.onError(result.getCode(), result.getMessage());
                                } else if (result.isSpecialCode() && previousDialog == null) {
                                    // A special code on the first attempt opens the retry dialog.
                                    // On a retry, where previousDialog is set, the code falls to
                                    // the last branch instead and the existing retry dialog stays
                                    // open.
                                    showRetryDialog(activity, config);
                                } else {
                                    // Any other failure is dropped without calling the listener or
                                    // closing a dialog.
                                    return;
                                }

                                if (previousDialog != null) {
                                    previousDialog.dismiss();
                                }
                            }
                        });
    }

    private static void showRetryDialog(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(
                        activity,
                        new BaseDialog.DialogBuilder()
                                .setPositiveButton(
                                        ResourceUtils.getString("m4399_ope_retry"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    final DialogInterface dialog, int which) {
                                                // The retry reruns the API check first. Only a
                                                // successful check triggers a new protocol request;
                                                // a failed check leaves this dialog as it is.
                                                OpenApiChecker.requestCheck(
                                                        new ResponseCallback<Void>() {
                                                            @Override
                                                            public void onResult(Result<Void> r) {
                                                                if (r.isSuccess()) {
                                                                    // Passes this dialog as previousDialog so
                                                                    // requestProtocol closes it once the outcome is
                                                                    // handled. Passing no config keeps the SDK from
                                                                    // being initialized again.
                                                                    requestProtocol(
                                                                            activity,
                                                                            null,
                                                                            pendingListener,
                                                                            dialog);
                                                                }
                                                            }
                                                        });
                                            }
                                        })
                                .setNegativeButton(
                                        ResourceUtils.getString("m4399_ope_quit_game"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppUtils.exitApp(activity);
                                            }
                                        }))
                .show();
    }

    /**
     * Shown after the user declines. It offers only a way back to a fresh ProtocolDialog or a way
     * out of the app.
     */
    private static void showProtocolDialog(
            final Activity activity, final Result<ProtocolInfo> info) {
        new MessageDialog(
                        activity,
                        new BaseDialog.DialogBuilder()
                                .setTitle2(info.getData().title)
                                .setPositiveButton(
                                        info.getData().positiveText,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss(); // 关闭当前窗口
                                                new ProtocolDialog(activity, info).show();
                                            }
                                        })
                                .setNegativeButton(
                                        info.getData().negativeText,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppUtils.exitApp(activity);
                                            }
                                        }))
                .show();
    }

    /**
     * Dialog showing the protocol text with agree and disagree buttons. It keeps the owner
     * activity so that links clicked in the text can be opened against it.
     */
    private static class ProtocolDialog extends ActionDialog {
        private final String contentText;

        private ProtocolDialog(final Activity activity, final Result<ProtocolInfo> info) {
            super(
                    activity,
                    new BaseDialog.DialogBuilder()
                            .setContentLayout(ResourceUtils.getLayoutId("m4399_ope_game_procotol_dialog"))
                            .setTitle2(info.getData().protocolTitle)
                            .setPositiveButton(
                                    info.getData().agreeText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Agreement is delivered through onError with code 0
                                            // and the agree text, and then reported to the server.
                                            pendingListener.onError(
                                                    0, info.getData().agreeText);
                                            reportAgreement(info.getData().version);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(
                                    info.getData().disagreeText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Declining closes this dialog and opens the confirm
                                            // dialog built from the same result.
                                            showProtocolDialog(activity, info);
                                        }
                                    }));
            // Kept for initData, which fills the content view.
            contentText = info.getData().content;
            // Needed so that getOwnerActivity in the link handler below returns this activity.
            setOwnerActivity(activity);
        }

        @Override
        protected void initData() {
            AlignTextView content =
                    findViewById(ResourceUtils.getViewId("m4399_ope_protocol_id_atv_content"));
            // Renders the protocol text in the aligned text view using the given color resource.
            content.setContent(
                    contentText, ResourceUtils.getColorId("m4399_ope_color_666666"), 2.0f, 14);
            // Each clicked label passes its data to UrlActionHandler.handleUrl together with this
            // dialog's owner activity.
            content.setOnALabelClick(
                    new ResponseCallback<String>() {
                        @Override
                        public void onResult(Result<String> result) {
                            UrlActionHandler.handleUrl(
                                    getOwnerActivity(), this, result.getData());
                        }
                    });
        }
    }

    /**
     * Posts the agreed version and the current user's uid.
     */
    private static void reportAgreement(int version) {
        HashMap<String, String> form = SdkCore.getInstance().getSavedPair();
        form.put("version", String.valueOf(version));
        form.put("uid", SdkCore.getInstance().getUser().uid);
        ApiRequest.post()
                .setUrl(AGREE_URL)
                .addBodyParams(form)
                .executeAsync(
                        new ResponseCallback<NetworkResponse>() {
                            @Override
                            public void onResult(Result<NetworkResponse> result) {
                                if (result.isSuccess()) {
                                    // Success clears the flag, so later retryReport calls do
                                    // nothing.
                                    agreed = false;
                                } else if (result.isSpecialCode()) {
                                    agreed = true;
                                    // Once one retry has been made, each further special-code
                                    // failure starts another resend at once, up to the cap in
                                    // retryReport.
                                    if (retryCount > 0) {
                                        retryReport();
                                    }
                                }
                            }
                        });
        // The version is stored right after the request is started, whatever its outcome, so the
        // next protocol request sends it even if the report failed.
        PreferenceHelper.writeInt(VERSION_KEY, version);
    }

    /**
     * Resends the stored version while a failed report is pending and fewer than three resends
     * have been made. The counter rises after each resend has been started.
     */
    public static void retryReport() {
        if (agreed && retryCount < 3) {
            reportAgreement(PreferenceHelper.readInt(VERSION_KEY, 0));
            retryCount += 1;
        }
    }
}
