/*
 * Fetches a server-side window configuration for real-name verification and turns it into dialogs.
 * Both public entry points go through requestSmrzWindow, which passes on only responses with code
 * 200. showRealNameFlow then uses the config's type field to choose between an AntiAuthDialog
 * stacked over the caller's AntiAddictionDialog and a cancellable ManualCheckDialog that replaces
 * it. While either window is open, SdkCore's single init callback points at it so an init result
 * closes it, and the slot is reset to null on dismiss.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UnderAgeTip;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class RealNameDialogs {

    /**
     * Shows a standalone verification dialog whose only wired action is close. If the request
     * fails, nothing is shown and the caller is not told.
     */
    public static void showRealNameWindow(final Activity activity) {
        requestSmrzWindow(new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    final AuthPageConfig2 config = new AuthPageConfig2();
                    config.parse(result.getData().getData());

                    final AntiAuthDialog dialog = new AntiAuthDialog(activity, config);
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * 窗口配置的 type 为 4 时，关闭当前窗口并显示可取消的窗口，否则显示实名认证窗口
     */
    public static void showRealNameFlow(final Activity activity,
                                        final AntiAddictionDialog dialog,
                                        final ResponseCallback<Void> callback) {
        requestSmrzWindow(new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    JSONObject data = result.getData().getData();
                    // Type 4 hides the parent anti-addiction dialog and shows the cancellable
                    // window in its place; cancelling that window brings the parent back. Any
                    // other type, including a missing field (optInt gives 0), stacks the auth
                    // dialog above the parent.
                    if (data.optInt("type") == 4) {
                        dialog.dismiss();
                        showCancellableWindow(activity, dialog, result, callback);
                    } else {
                        // 实名认证窗口
                        showWindowDialog(activity, dialog, result, callback);
                    }
                }
            }
        });
    }

    /**
     * Posts the saved session pairs plus the user state and a config key, writing into the map
     * that getSavedPair returns. Only a response with code 200 reaches the callback. Any other
     * code shows the server message as a toast and the callback is never called.
     */
    private static void requestSmrzWindow(final ResponseCallback<JsonResult> callback) {
        final HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_v2");
        ApiRequest.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            AppNavigator.showToastText(result.getMessage());
                        }
                    }
                });
    }

    private static void showWindowDialog(final Activity activity, final AntiAddictionDialog parentDialog,
                                         final Result<JsonResult> result, final ResponseCallback<Void> callback) {
        final AuthPageConfig2 config = new AuthPageConfig2();
        config.parse(result.getData().getData());
        final AntiAuthDialog dialog = new AntiAuthDialog(activity, config);
        // Close dismisses only this dialog and leaves the parent showing. The account button
        // starts a re-login, and the dialog's own result callback closes both this dialog and the
        // parent.
        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAndDismiss(activity, dialog, callback);
            }
        }).setCallback(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                dialog.dismiss();
                parentDialog.dismiss();
            }
        });

        // The init callback is a single slot shared with showCancellableWindow; while this dialog
        // is open, an init result closes both dialogs.
        SdkCore.getInstance().setInitCallback(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                dialog.dismiss();
                parentDialog.dismiss();
            }
        });

        dialog.show();
        // Clearing the slot on dismiss stops a later init result from touching closed dialogs. It
        // clears whatever callback is held at that moment.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkCore.getInstance().setInitCallback((ResponseCallback<Void>) null);
            }
        });
    }

    /**
     * On success this closes the given dialog and reports Result.SUCCESS when a callback was
     * given. On failure the server message is toasted and the dialog stays open.
     */
    private static void loginAndDismiss(final Activity activity,
                                        final DialogInterface dialog,
                                        final ResponseCallback<Void> callback) {
        AccountFacade.reLogin(activity, 21, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onResult(Result.SUCCESS);
                    }
                } else {
                    AppNavigator.showToastText(result.getMessage());
                }
            }
        });
    }

    /**
     * Same request as requestSmrzWindow with a different key, but the result is passed through
     * whatever its code, so the caller sees failures.
     */
    static void requestOkLabel(final ResponseCallback<UnderAgeTip> callback) {
        final HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_ok");
        ApiRequest.post()
                .setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(UnderAgeTip.class, new ResponseCallback<UnderAgeTip>() {
                    @Override
                    public void onResult(Result<UnderAgeTip> result) {
                        callback.onResult(result);
                    }
                });
    }

    private static void showCancellableWindow(final Activity activity, final AntiAddictionDialog dialog,
                                              final Result<JsonResult> result,
                                              final ResponseCallback<Void> callback) {
        final PopupConfig config = new PopupConfig();
        config.parse(result.getData().getData());
        final ManualCheckDialog manualDialog = new ManualCheckDialog(activity, config);

        // Close uses cancel rather than dismiss so the cancel listener fires and the parent
        // returns. A dismiss from a successful login or from the init callback skips onCancel, so
        // the parent stays hidden.
        manualDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualDialog.cancel();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAndDismiss(activity, manualDialog, callback);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Showing can throw if the activity's window is already gone; the exception is
                // only logged.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Here an init result closes only the manual window, and since that is a dismiss, the
        // parent is not restored.
        SdkCore.getInstance().setInitCallback(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                manualDialog.dismiss();
            }
        });

        manualDialog.show();
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkCore.getInstance().setInitCallback((ResponseCallback<Void>) null);
            }
        });
    }
}
