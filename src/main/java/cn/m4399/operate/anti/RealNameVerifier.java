/*
 * Submits a real name and ID number for verification and updates the current user from the
 * server's answer. verifyRealName first checks the ID's format and check digit, and whether the
 * holder's 18th birthday is still ahead. If so, and SdkCore.switchState is on, it turns the switch
 * off and shows a server-configured confirmation before submitting. Turning the switch off is what
 * lets the confirm button re-enter verifyRealName and reach the submit path. After a successful
 * submit the anti-cheat check runs again, which can log out all accounts and close the auth
 * dialog.
 */
package cn.m4399.operate.anti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UnderAgeTip;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class RealNameVerifier {
    private static final String REAL_NAME_URL = "https://m.4399api.com/openapiv2/oauth-realname.html";

    /**
     * dialogInterface is the confirmation dialog when this is called from its button, or null
     * otherwise; it is dismissed once the server answers, success or not. The callback always
     * receives the raw result.
     */
    static void verifyRealName(final Activity activity,
                               final String realName,
                               final String idCard,
                               final AntiAuthDialog authDialog,
                               final DialogInterface dialogInterface,
                               final ResponseCallback<RealNameInfo> callback) {
        // isAdult also reads the switch, so while the switch is off every call goes straight to
        // the submit path below.
        if (isValidIdCard(idCard) && isAdult(idCard)) {
            SdkCore.getInstance().switchState.setEnabled(false);
            postVerification(activity, realName, idCard, authDialog, callback);
            return;
        }

        // The progress dialog blocks the UI until the response arrives; the response handler
        // dismisses it first in every case.
        final Dialog dialog = ProgressDialog.show3(activity, ResourceHelper2.getStringId("m4399_ope_loading"));
        dialog.show();

        final UserModel user = SdkCore.getInstance().getUser();
        Map<String, String> map = SdkCore.getInstance().getSavedPair();
        map.put("state", user.state);
        // Name and ID are each encoded by ApiClient.encodeParam with their own key argument before
        // going into the body.
        map.put("real_name", ApiClient.encodeParam("zExv8", realName));
        map.put("id_serial", ApiClient.encodeParam("UPaGq", idCard));

        final ApiRequest request = ApiRequest.post()
                .setUrl(REAL_NAME_URL)
                .addBodyParams(map);

        final ResponseCallback<RealNameInfo> realNameCallback = new ResponseCallback<RealNameInfo>() {
            @Override
            public void onResult(Result<RealNameInfo> result) {
                dialog.dismiss();
                // On success the user model takes the four ID fields and the state is queried
                // again. On failure the auth dialog is shown again so the input can be corrected.
                if (result.isSuccess()) {
                    final RealNameInfo info = result.getData();
                    user.change(info.idCardState, info.idCheckedReal,
                            info.idCardEditable, info.validateState);
                    queryRealNameState(authDialog);
                } else {
                    authDialog.show();
                }

                callback.onResult(result);
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        };
        request.executeAsyncTyped(RealNameInfo.class, realNameCallback);
    }

    private static void postVerification(final Activity activity,
                                         final String realName,
                                         final String idCard,
                                         final AntiAuthDialog authDialog,
                                         final ResponseCallback<RealNameInfo> callback) {
        // The confirmation text and button labels come from the server. If that request fails,
        // verification goes ahead without asking.
        RealNameDialogs.requestOkLabel(new ResponseCallback<UnderAgeTip>() {
            @Override
            public void onResult(Result<UnderAgeTip> result) {
                if (result.isSuccess()) {
                    final UnderAgeTip underAge = result.getData();
                    final BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                            .setNegativeButton(underAge.getConfirmButton().getName(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    verifyRealName(activity, realName, idCard, authDialog, dialog, callback);
                                }
                            }).setPositiveButton(underAge.getCancelButton().getName(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    final ConfirmDialog dialog = new ConfirmDialog(activity, builder,
                            underAge.getTitle(), underAge.getUnderAgeTipText());
                    // Cancelling turns the switch back on and restores the auth dialog, which is
                    // hidden, not dismissed, while the confirmation shows.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SdkCore.getInstance().switchState.setEnabled(true);
                            authDialog.show();
                        }
                    });

                    dialog.show();
                    authDialog.hide();
                } else {
                    // The switch is re-enabled only after this call because verifyRealName reads
                    // it synchronously; enabled first, the call would come straight back to this
                    // method.
                    verifyRealName(activity, realName, idCard, authDialog, null, callback);
                    SdkCore.getInstance().switchState.setEnabled(true);
                }
            }
        });
    }

    /**
     * The input needs at least 18 characters and a match of the date-shaped pattern, and an
     * 18-character match must also pass the check digit. Each of the first 17 digits is multiplied
     * by its weight, and the sum mod 11 indexes the code table. For example, a sum of 200 gives
     * 200 % 11 = 2, so the last character must be X or x.
     */
    private static boolean isValidIdCard(String identityNumber) {
        if (TextUtils.isEmpty(identityNumber) || identityNumber.length() < 18) {
            return false;

        }
        // 18位身份证号码
        String regex = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|" +
                "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = identityNumber.matches(regex);
        // 判断第18位校验值
        if (matches && identityNumber.length() == 18) {
            try {
                char[] charArray = identityNumber.toCharArray();
                // 前十七位加权因子
                int[] idCardWeight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                // 这是除以11后，可能产生的11位余数对应的验证码
                String[] idCardYear = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int sum = 0;
                for (int i = 0; i < idCardWeight.length; i++) {
                    int current = Integer.parseInt(String.valueOf(charArray[i]));
                    int count = current * idCardWeight[i];
                    sum += count;
                }
                char idCardLast = charArray[17];
                int idCardMod = sum % 11;
                String idCardY = idCardYear[idCardMod];
                return idCardY.equalsIgnoreCase(String.valueOf(idCardLast));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return matches;
    }

    /**
     * An invalid session only shows a toast and leaves the auth dialog open. Otherwise a
     * successful check logs out all accounts, and in both outcomes the auth dialog closes and the
     * anti-cheat timer is released.
     */
    private static void queryRealNameState(final AntiAuthDialog authDialog) {
        SdkCore.getInstance().getAntiCheat().checkUser(SdkCore.getInstance().getUser(),
                false, false, new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                        } else {
                            if (AccountStatusChecks.isSuccess(result)) {
                                AccountStatusChecks.logoutAll();
                            }

                            authDialog.dismiss();
                            SdkCore.getInstance().getAntiCheat().releaseTimer();
                        }
                    }
                });
    }

    // 未满 18 周岁且开关开启时返回 true
    private static boolean isAdult(String idCard) {
        // Builds the 18th birthday from characters 6 to 13 of the ID, so 2010 and 0615 give
        // 20280615. Returns true while now is not after that date and the switch is on; any parse
        // failure returns false.
        try {
            int birthYear = Integer.parseInt(idCard.substring(6, 10));
            String string = (birthYear + 18) + idCard.substring(10, 14);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date birthDay = simpleDateFormat.parse(string);
            Date now = new Date();
            return !now.after(birthDay) && SdkCore.getInstance().switchState.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Holds the ID fields that verifyRealName copies into the user model. A response succeeds only
     * when code is 200 and result contains an id_info object; parse leaves 0 or false for missing
     * keys.
     */
    public static class RealNameInfo implements ResponseParser {
        private int idCardState;

        private boolean idCheckedReal;

        private boolean idCardEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int errorCode, JSONObject bodyJson) {
            JSONObject result = bodyJson.optJSONObject("result");
            return bodyJson.optInt("code") == 200
                    && result != null && result.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject data) {
            if (data == null) {
                return;
            }

            JSONObject idInfo = data.optJSONObject("id_info");
            if (idInfo != null) {
                idCardState = idInfo.optInt("idcard_state");
                idCheckedReal = idInfo.optBoolean("id_checked_real");
                idCardEditable = idInfo.optBoolean("idcard_editable");
                validateState = idInfo.optInt("validateState");
            }
        }
    }
}
