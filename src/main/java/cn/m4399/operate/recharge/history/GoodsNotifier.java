/*
 * Posts a system notification telling the player whether the goods of a paid order were delivered.
 * notifyDelivery takes the current activity from SdkCore, stops if it is not alive, builds the
 * notification and posts it with its number as the id. buildNotification uses the compat builder
 * below Android O and a channel-based builder from O on. Both take their ticker, title and body
 * text from string resources chosen by whether the order's status is 0. A static counter shared by
 * all calls numbers each notification, so each one posted gets its own id.
 */
package cn.m4399.operate.recharge.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;

class GoodsNotifier {
    /**
     * Pre-incremented before each build, so the first notification gets 1 and the next gets 2; the
     * value is both the badge number and the notify id.
     */
    private static int notificationNumber = 0;

    static void notifyDelivery(OrderDbModel order) {
        Activity activity = SdkCore.getInstance().getActivity();
        // Without a live activity there is no context to build or post from, so the failure is
        // only logged.
        if (!AppCheck.isActivityAlive(activity)) {
            Logger.error("Notify delivering goods failed: Activity not valid");
            return;
        }

        Notification notification =
                new GoodsNotifier().buildNotification(activity, order);
        // A null notification stops the call before anything is posted.
        if (notification == null) {
            return;
        }

        // Errors from the system service or from notify are printed and swallowed, so a failed
        // notification does not break the caller's delivery flow.
        try {
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Since the id comes from the ever-increasing number, a new notification is added
                // beside earlier ones rather than replacing them.
                notificationManager.notify(notification.number, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the success or failure ticker template and fills it with the game name from the launch
     * info; on Android O and later this text is also the channel name.
     */
    private String getTicker(boolean isSuccess) {
        int stateTicker = ResourceHelper2.stringId(
                isSuccess ? "m4399_ope_pay_ntf_ticker_text_success"
                        : "m4399_ope_pay_ntf_ticker_text_failed");
        String formatStateTicker = ResourceHelper2.formatString(stateTicker,
                new Object[]{SdkCore.getInstance().getLaunchInfo().basic.gameName});
        return formatStateTicker;
    }

    private String getTitle(boolean isSuccess) {
        int stateTitle = ResourceHelper2.stringId(
                isSuccess ? "m4399_ope_pay_ntf_content_title_success"
                        : "m4399_ope_pay_ntf_content_title_failed");
        return ResourceHelper2.getString(stateTitle);
    }

    /**
     * Each '+' in the goods text is replaced by the localized conjunction before it goes into the
     * template, so "100 gold+5 gift" reads as two items joined by a word.
     */
    private String getContentText(String addedGold, boolean isSuccess) {
        int contentText = ResourceHelper2.stringId(
                isSuccess ? "m4399_ope_pay_ntf_content_success_text"
                        : "m4399_ope_pay_ntf_content_failed_text");

        String formatContentText = ResourceHelper2.formatString(contentText,
                new Object[]{addedGold.replace("+", ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_pay_ntf_content_and")))});
        return formatContentText;
    }

    /**
     * Returns the host app's icon resource id, or 0 when the package lookup fails.
     */
    private int getAppIcon(Context ctx) {
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            return applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    Notification buildNotification(Context context, OrderDbModel order) {
        // Status 0 selects the success texts; any other status selects the failure texts.
        boolean isSuccess = order.status == 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Defaults of -1 turn on every default effect (sound, vibration, lights); auto-cancel
            // clears the notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(getTicker(isSuccess))
                    .setSmallIcon(ResourceHelper2.drawableId("m4399_ope_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory
                            .decodeResource(context.getResources(), getAppIcon(context)))
                    .setContentTitle(getTitle(isSuccess))
                    .setContentText(getContentText(order.goods, isSuccess))
                    .setDefaults(-1)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++notificationNumber);
            return builder.build();
        }

        // From Android O on, a notification needs a channel; the package name is used as its id
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = context.getPackageName();
        // The channel is created on every call under the same id, and its name is the current
        // ticker text. Low importance makes it post without sound.
        NotificationChannel notificationChannel =
                new NotificationChannel(id, getTicker(isSuccess),
                        NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
        // Unlike the pre-O path, no large icon, ticker, defaults or auto-cancel are set here.
        Notification notification = new Notification.Builder(context, id)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setSmallIcon(ResourceHelper2.drawableId("m4399_ope_pay_small_ftnn_logo"))
                .setContentTitle(getTitle(isSuccess))
                .setContentText(getContentText(order.goods, isSuccess))
                .setWhen(System.currentTimeMillis())
                .setNumber(++notificationNumber)
                .build();
        return notification;
    }
}
