package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.account.AgreementManager;
import cn.m4399.operate.provider.SdkCore;

public class QuickLoginLauncher {
    public static void launch(@NonNull Activity activity, @NonNull ResponseCallback<Void> callback) {
        Result<Void> result;
        // The do/while(false) lets each branch break to one callback. Disabled quick login counts
        // as success, and a live activity hands the callback to the agreement check instead.
        do {
            if (!isEnabled()) {
                result = Result.SUCCESS;
                break;
            }

            if (AppCheck.isActivityAlive(activity)) {
                AgreementManager.checkAgreement(activity, callback);
                return;
            }

            Logger.debug("activity not valid");
            result = Result.FAILED;
        } while (false);

        callback.onResult(result);
    }

    public static boolean isEnabled() {
        return SdkCore.getInstance().getLaunchInfo().login.switched;
    }
}
