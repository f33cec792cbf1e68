/*
 * Static helpers that show short toasts and start activities through the context held by
 * OperateSdk2. The start helpers return false and print the stack trace instead of throwing when a
 * start fails.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class AppNavigator {

    public static void showToast(int resId) {
        if (OperateSdk2.getAppContext() != null) {
            Toast.makeText(OperateSdk2.getAppContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastText(CharSequence message) {
        // Nothing is shown when no context is set or when the message is null or empty.
        if (OperateSdk2.getAppContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(OperateSdk2.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean startActivityWithAnim(Activity context, Intent intent) {
        try {
            context.startActivity(intent);
            OperateSdk2.Options options = OperateSdk2.getOptions();
            if (options != null) {
                // The transition is applied right after startActivity, which is where Android
                // expects it; without options the default animation is kept.
                context.overridePendingTransition(options.buildCode, options.cacheSize);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean startActivitySafely(Intent intent) {
        try {
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            OperateSdk2.getAppContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
