/*
 * Reports network type changes to a single static listener through one receiver for the
 * connectivity action, registered on the application context. register replaces the listener and
 * registers the receiver, and unregister clears both once. A broadcast whose network type equals
 * the last one reported is dropped.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.DeviceInfo;

public class NetworkMonitor {
    private static NetworkListener listener;
    private static String lastNetwork;
    private static boolean registered;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The first broadcast always reaches the listener, since lastNetwork starts as
                // null. unregister does not reset lastNetwork, so after re-registering, the same
                // type is skipped.
                if (lastNetwork != null && lastNetwork.equals(DeviceInfo.getNetworkType())) {
                    return;
                }

                if (listener != null) {
                    listener.onNetworkChanged(DeviceInfo.getNetworkType());
                    // lastNetwork is updated only when a listener exists, so changes seen with no
                    // listener are not remembered.
                    lastNetwork = DeviceInfo.getNetworkType();
                }
            }
        }
    };

    public static void unregister(Context context) {
        try {
            if (registered) {
                registered = false;
                listener = null;
                // The flag is cleared before this call, so a thrown exception, which is swallowed,
                // still leaves the monitor marked as unregistered.
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    public static void register(Context context, NetworkListener l) {
        listener = l;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public interface NetworkListener {
        void onNetworkChanged(String type);
    }
}
