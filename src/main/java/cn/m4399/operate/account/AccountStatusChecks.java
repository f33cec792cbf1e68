/*
 * Classifies a Result<PopupConfig2> by its response code, and logoutAll delegates to
 * AccountLoginManager.completeLogin.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.result.Result;

public class AccountStatusChecks {
    public static void logoutAll() {
        AccountLoginManager.getInstance().completeLogin();
    }

    public static boolean isKicked(Result<PopupConfig2> checkNoticeResponseResult) {
        return checkNoticeResponseResult.getCode() == 203;
    }

    /**
     * Any failed result counts as invalid whatever its code, and so do codes 401 to 403.
     */
    public static boolean isSessionInvalid(Result<PopupConfig2> checkNoticeResponseResult) {
        int code = checkNoticeResponseResult.getCode();
        return !checkNoticeResponseResult.isSuccess()
                || code == 401
                || code == 402
                || code == 403;
    }

    public static boolean isSuccess(Result<PopupConfig2> result) {
        int code = result.getCode();
        return code == 100
                || code == 200;
    }

    /**
     * Covers every code isSuccess accepts, plus 201 and 202.
     */
    public static boolean isCompleted(Result<PopupConfig2> result) {
        int code = result.getCode();
        return code == 100
                || code == 200
                || code == 201
                || code == 202;
    }

    public static boolean hasUserInfo(Result<PopupConfig2> checkNoticeResponseResult) {
        // getData() must be non-null, or this throws.
        return checkNoticeResponseResult.getData().noticePopup != null;
    }
}
