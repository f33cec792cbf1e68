/*
 * Validates a recharge request before it starts. check runs the activity, pay config, user, order
 * and init checks in that order and stops at the first failure. Each failing check reports a
 * failed result through RechargeManager.notifyResult and returns false. The code is 7 for an
 * invalid user and 5 otherwise, so the caller only needs the boolean.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkCore;

/**
 * Pre-check for recharge.
 */
class PayChecker {
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    private void showErrorCode(int messageId) {
        RechargeManager.getInstance().notifyResult(
                new cn.m4399.operate.result.Result<>(5,
                        false, messageId));
    }

    private void showErrorMessage(String message) {
        RechargeManager.getInstance().notifyResult(
                new cn.m4399.operate.result.Result<>(5,
                        false, message));
    }

    private boolean checkInit() {
        if (!SdkCore.getInstance().isContextReady()) {
            showErrorCode(ResourceIds.getId("m4399_login_error_not_init"));
            return false;
        }
        return true;
    }

    private boolean checkActivity(Activity activity) {
        if (!AppCheck.isActivityAlive(activity)) {
            showErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean checkOrder(PayOrder2 order) {
        // Length of the mark can't be greater than maxLength.
        String mark = order.getMark();
        // The mark is read without a null check, so the order must carry a non-null mark.
        if (mark.length() > PayOrder2.maxLength) {
            showErrorMessage(ResourceIds.getString(
                    ResourceIds.getId("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        }

        // Alphabet check.
        for (int i = 0; i < mark.length(); i++)
            if (PayOrder2.ALPHABET.indexOf(mark.charAt(i)) == -1) {
                // The scan stops at the first character missing from PayOrder2.ALPHABET, and that
                // character is inserted into the message.
                showErrorMessage(ResourceIds.getFormattedString(
                        ResourceIds.getId("m4399_ope_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)));
                return false;
            }

        // The money must be between the minimum and the maximum.
        if (order.getMoney() < MIN_MONEY || order.getMoney() > MAX_MONEY) {
            // Both bounds are inclusive: 1 and 50000 pass, while 0 and 50001 fail.
            showErrorCode(ResourceIds.getId("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        // commodity must be short enough
        final String commodity = order.getCommodity();
        // A non-empty commodity may have at most 32 chars: 32 gives 64 and passes, 33 gives 66 and
        // fails. A null or empty commodity skips this check.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            showErrorCode(ResourceIds.getId("m4399_ope_pay_error_commodity_length_exceed"));
            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig config) {
        // A null config and a config with no channels are reported with the same error.
        if (config == null || config.isChannelListEmpty()) {
            showErrorCode(ResourceIds.getId("m4399_ope_init_pay_config_error"));
            return false;
        }

        return true;
    }

    private boolean checkUser() {
        if (!SdkCore.getInstance().getUser().isValid()) {
            RechargeManager.getInstance().notifyResult(
                    new cn.m4399.operate.result.Result<>(7,
                            false, ResourceIds.getId("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    boolean check(PayOrder2 order, PayConfig config, Activity activity) {
        // Because of this order, an invalid activity is reported before anything else, and the
        // init state is checked last, after the order has passed.
        return checkActivity(activity)
                && checkPayConfig(config)
                && checkUser()
                && checkOrder(order)
                && checkInit();
    }
}
