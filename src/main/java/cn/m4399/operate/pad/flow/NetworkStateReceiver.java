/*
 * A broadcast receiver bound to one PadVerifyFragment that re-runs its step check on every
 * broadcast, whatever the intent. A static helper opens the system wireless settings.
 */
package cn.m4399.operate.pad.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the check steps of PadVerifyFragment when the network or an installed package
 * changes.
 */
class NetworkStateReceiver extends BroadcastReceiver {
    private final PadVerifyFragment fragment;

    NetworkStateReceiver(PadVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.refreshStepStatus();
    }

    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Needed to start an activity from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed launch, such as no matching settings screen, is only printed.
            e.printStackTrace();
        }
    }
}
