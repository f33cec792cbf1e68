/*
 * Static entry points for account actions, built on the AccountLoginManager and SdkCore
 * singletons. The login, loginWithVerify and reLogin methods each fetch login labels first. If
 * that fetch succeeds, an AgreementDialog is shown and the real login runs only after the user
 * accepts it. A failed fetch with code 200 skips the dialog and logs in directly. onLoginResult
 * and handleLoginError turn server error codes into closing the user center, logging out and
 * showing a toast or an exit dialog, while setServer2 checks a server id before storing it on the
 * current user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

public class AccountFacade {
    public static final int STATUS_CODE_1 = 1;
    public static final int STATUS_CODE_23 = 23;
    // Failed.
    public static final int STATUS_CODE_24 = 24;
    public static final int STATUS_CODE_20 = 20;
    public static final int STATUS_CODE_10 = 10;
    public static final int STATUS_CODE_21 = 21;
    public static final int STATUS_CODE_22 = 22;
    public static final int STATUS_CODE_25 = 25;
    /**
     * String.matches must match the whole string, so "12a" fails while "123" passes.
     */
    private static final String NUMERIC_PATTERN = "[0-9]+";

    public static void logout() {
        SdkCore.getInstance().logout();
    }

    /**
     * The callback gets a STATUS_CODE_24 failure when the label fetch fails with any code other
     * than 200, or when the agreement dialog reports failure with any code other than 5.
     */
    public static void login(final Activity activity, final int animStyle, final ResponseCallback<UserModel> callback) {
        AccountLoginManager.getInstance().fetchLoginLabels(new ResponseCallback<LoginNotice>() {
            @Override
            public void onResult(Result<LoginNotice> modelResult) {
                // A successful fetch means the agreement must be accepted first, and its data
                // feeds the dialog.
                if (modelResult.isSuccess()) {
                    AgreementDialog dialog = new AgreementDialog(activity, modelResult.getData(), new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                AccountLoginManager.getInstance().login(activity, animStyle, callback);
                            } else if (result.getCode() == 5) {
                                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                            } else {
                                // The dialog's message is kept, but its code is replaced by
                                // STATUS_CODE_24, so callers see one failure code for every dialog
                                // failure except code 5.
                                callback.onResult(new Result<UserModel>(STATUS_CODE_24, false, result.getMessage()));
                            }
                        }
                    });
                    dialog.show();
                } else if (modelResult.getCode() == 200) {
                    AccountLoginManager.getInstance().login(activity, animStyle, callback);
                } else {
                    callback.onResult(new Result<UserModel>(STATUS_CODE_24, false, modelResult.getMessage()));
                }
            }
        });
    }

    /**
     * Same flow as login, but it ends in the switch overload of login. Only modelCallback receives
     * failures here; voidCallback is only passed on.
     */
    public static void loginWithVerify(final Activity activity, final int animStyle, final ResponseCallback<UserModel> modelCallback,
                                       final ResponseCallback<Void> voidCallback) {
        AccountLoginManager.getInstance().fetchLoginLabels(new ResponseCallback<LoginNotice>() {
            @Override
            public void onResult(Result<LoginNotice> modelResult) {
                if (modelResult.isSuccess()) {
                    AgreementDialog dialog = new AgreementDialog(activity, modelResult.getData(), new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                // Both callbacks go to the overload that takes two, unlike plain
                                // login.
                                AccountLoginManager.getInstance().login(activity, animStyle, modelCallback, voidCallback);
                            } else if (result.getCode() == 5) {
                                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                            } else {
                                modelCallback.onResult(new Result<UserModel>(STATUS_CODE_24, false, result.getMessage()));
                            }
                        }
                    });
                    dialog.show();
                } else if (modelResult.getCode() == 200) {
                    AccountLoginManager.getInstance().login(activity, animStyle, modelCallback, voidCallback);
                } else {
                    modelCallback.onResult(new Result<UserModel>(STATUS_CODE_24, false, modelResult.getMessage()));
                }
            }
        });
    }

    /**
     * Only codes 606 to 609 trigger any action; every other code returns without side effects.
     */
    public static void handleLoginError(final Activity activity, final int errorCode, final String message) {
        final boolean isError = errorCode == 606
                || errorCode == 607
                || errorCode == 608
                || errorCode == 609;

        if (isError) {
            // The broadcast and the toast touch the UI, so the work is posted to the activity's UI
            // thread, and it may run after this method returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCenterDialog.sendCloseBroadcast(activity);
                    // false is passed through to AccountLogout.logoutUser, so the user is logged
                    // out with that flag off.
                    setSyncState(false);

                    AppNavigator.showToastText(message);
                }
            });
        }
    }

    /**
     * Nothing happens unless a user is currently logged in. For code 104, buttons must be non-null
     * and hold an object at index 0, because its "name" becomes the text of the positive button.
     */
    public static void onLoginResult(Activity activity, int errorCode, String message, JSONArray buttons) {
        if (SdkCore.getInstance().isLoggedIn()) {
            if (errorCode == LoginResponse.CODE_104) {
                // 606 passes the filter in handleLoginError, so the user center is closed and the
                // user logged out before the exit dialog appears. The message passed is empty, and
                // the dialog carries the real one.
                handleLoginError(activity, 606, "");
                MessageDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder()
                        .setTitle2(message)
                        .setPositiveButton(buttons.optJSONObject(0).optString("name"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Dismissing first and then exiting through the caller's activity
                                // makes the only button end the app.
                                AppUtils.exitApp(activity);
                            }
                        }));
                dialog.show();
            } else {
                // Other codes go through the same filter, so only 606 to 609 have any effect.
                handleLoginError(activity, errorCode, message);
            }
        }
    }

    public static void loginWithModel(Activity activity, UserModel user, int animStyle, ResponseCallback<UserModel> callback) {
        AccountLoginManager.getInstance().login(activity, user, animStyle, callback);
    }

    /**
     * The id must be non-null, all digits, at most 10 characters, and not exactly "0". For example
     * "123" is stored, "12345678901" (11 digits) is rejected, and "00" is stored because only the
     * literal "0" is excluded.
     */
    public static void setServer2(String server) {
        if (!"0".equals(server) && server.matches(NUMERIC_PATTERN) && server.length() <= 10) {
            SdkCore.getInstance().getUser().setServer(server);
        } else {
            // The error toast is posted to the main looper, so this method can be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    AppNavigator.showToast(ResourceHelper2.getResId("m4399_ope_api_account_server_error"));
                }
            });
        }
    }

    /**
     * The flag is forwarded unchanged to AccountLogout.logoutUser.
     */
    public static void setSyncState(boolean isKKSDK) {
        AccountLogout.logoutUser(isKKSDK);
    }

    public static void resetSync() {
        AccountLogout.logout();
    }

    /**
     * The UserInfo is built from the user model that SdkCore holds right now.
     */
    public static UserInfo getCurrentUser() {
        return SdkCore.getInstance().getUser().toUser();
    }

    /**
     * Same agreement flow as login, but every path that proceeds ends in switchAccount instead of
     * login.
     */
    public static void reLogin(final Activity activity, final int animStyle, final ResponseCallback<UserModel> callback) {
        AccountLoginManager.getInstance().fetchLoginLabels(new ResponseCallback<LoginNotice>() {
            @Override
            public void onResult(Result<LoginNotice> modelResult) {
                if (modelResult.isSuccess()) {
                    AgreementDialog dialog = new AgreementDialog(activity, modelResult.getData(), new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                AccountLoginManager.getInstance().switchAccount(activity, animStyle, callback);
                            } else if (result.getCode() == 5) {
                                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                            } else {
                                callback.onResult(new Result<UserModel>(STATUS_CODE_24, false, result.getMessage()));
                            }
                        }
                    });
                    dialog.show();
                } else if (modelResult.getCode() == 200) {
                    AccountLoginManager.getInstance().switchAccount(activity, animStyle, callback);
                } else {
                    callback.onResult(new Result<UserModel>(STATUS_CODE_24, false, modelResult.getMessage()));
                }
            }
        });

    }
}
