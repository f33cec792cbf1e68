/*
 * Static helpers around the customer service phone number from the recharge SDK config: one
 * formats it for display, and one opens the dialer with it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CustomerService {

    public static String getHelpTel() {
        // Commas are replaced by localized forwarding text for display only; dial uses the raw
        // configured number.
        return getTelNumber().replace(",", ResourceIds.getString(
                ResourceIds.getId("m4399_ope_pay_help_tel_forwarding")));
    }

    public static void dial(Activity activity) {
        String url = String.format("tel:%s", getTelNumber());
        AppNavigator.startActivityWithAnim(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    private static String getTelNumber() {
        return RechargeManager.getInstance().getSdkConfig().customerTel;
    }
}
