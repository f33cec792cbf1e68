/*
 * Offers a dialog that asks the user to log in again. Unless the launch config skips login,
 * showInterceptDialog requests popup text for the "sdk_login_popup" key. It builds an
 * InterceptDialog from the result whether or not the request succeeded, and on failure the dialog
 * falls back to local string resources. The dialog's button starts a login when a network is
 * available and shows a toast otherwise. From construction until dismiss, the dialog observes
 * AccountLoginManager. It closes itself when a valid user arrives or login becomes skippable.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInterceptor {
    /**
     * The body is the saved pair plus the current user's state and the label key. The response is
     * parsed into PopupInfo and handed to callback.
     */
    private static void requestLabels(final ResponseCallback<PopupInfo> callback) {
        // Request popup labels by key
        HashMap<String, String> map = SdkCore.getInstance().getSavedPair();
        map.put("state", SdkCore.getInstance().getUser().state);
        map.put("key", "sdk_login_popup");
        ApiRequest.post().setUrl("https://m.4399api.com/openapiv2/label-index.html").addBodyParams(map).executeAsyncTyped(
                PopupInfo.class,
                callback
        );
    }

    public static void showInterceptDialog(final Activity activity) {
        if (!SdkCore.getInstance().getLaunchInfo().login.skipLogin) {
            // 如果配置了弹窗则弹窗
            requestLabels(new ResponseCallback<PopupInfo>() {
                @Override
                public void onResult(Result<PopupInfo> result) {
                    // The dialog is built for every result. On failure, the PopupInfo fields are
                    // not read.
                    new InterceptDialog(activity, result).show();
                }
            });
        }
    }

    /**
     * The callback discards the result. Closing the dialog after a login is handled by
     * InterceptDialog.update through the observer.
     */
    private static void requestLogin(Activity activity) {
        /* 登录 */
        AccountFacade.login(activity, 10, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
    }

    private static class PopupInfo implements ResponseParser {
        String confirmText;
        String confirmFunc;
        String content;
        String title;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Counts as success only with code 200 and a non-empty "result" field.
            return new JsonChecker().requireEqual(200, "code").requireNonEmpty("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString turns missing keys into empty strings. If "buttons" is absent or its first
            // entry is not an object, confirmText and confirmFunc stay null.
            content = json.optString("content");
            title = json.optString("title");
            // Only the first button is used
            JSONArray buttons = json.optJSONArray("buttons");
            if (null != buttons) {
                JSONObject confirm = buttons.optJSONObject(0);
                if (null != confirm) {
                    confirmText = confirm.optString("name");
                    confirmFunc = confirm.optString("func");
                }
            }
        }
    }

    private static class InterceptDialog extends MessageDialog implements Observer {
        private InterceptDialog(final Activity activity, Result<PopupInfo> result) {
            // The title, button text and content each come from PopupInfo when the request
            // succeeded, or else from the account intercept string resources.
            super(activity, new BaseDialog.DialogBuilder()
                            .setTitle2(result.isSuccess() ? result.getData().title
                                    : ResourceIds.getText(ResourceIds.getString("m4399_ope_account_intercept_dialog_title")))
                            .setPositiveButton(
                                    result.isSuccess() ? result.getData().confirmText
                                            : ResourceIds.getText(ResourceIds.getString("m4399_ope_account_intercept_dialog_action")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (AppCheck.isNetworkAvailable()) {
                                                requestLogin(activity);
                                            } else {
                                                AppNavigator.showToast(ResourceIds.getString("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    result.isSuccess() ? result.getData().content
                            : ResourceIds.getText(ResourceIds.getString("m4399_ope_account_intercept_dialog_content"))
            );
            // Registers for login updates. dismiss removes the registration, so the manager stops
            // notifying this dialog once it closes.
            AccountLoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            AccountLoginManager.getInstance().deleteObserver(this);
            // The observer is removed before this call, so that removal stands even when the base
            // dismiss throws.
            try {
                super.dismiss();
            } catch (Throwable e) {
                // Ignore failures while dismissing
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Only UserModel notifications are acted on, and any other argument is ignored.
            if (arg instanceof UserModel) {
                UserModel user = (UserModel) arg;
                /* 如果在登录后强制关闭本弹窗 */
                if (user.isValid() || SdkCore.getInstance().getLaunchInfo().login.skipLogin) {
                    dismiss();
                }
            }
        }
    }
}
