/*
 * An HTML page that keeps the host activity's status bar immersive and closes itself when the
 * close broadcast arrives. initViews sets the force-immersive flag and registers the receiver;
 * onDestroy unregisters it and clears the flag, so the two stay paired.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.ui.base.HtmlFragment;

public class ReceiverFragment extends HtmlFragment {

    /**
     * Holds the registered receiver so onDestroy can unregister it; it is null when none is
     * registered.
     */
    private BroadcastReceiver screenReceiver;

    private void registerCloseReceiver(Activity activity) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any error thrown while finishing is caught and printed, so it does not
                    // escape onReceive.
                    finishActivity2();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        screenReceiver = receiver;
        activity.registerReceiver(receiver, UserCenterDialog.closeFilter());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarHelper.applyImmersive(getActivity());
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Reapply status bar if needed.
        StatusBarHelper.applyImmersiveIfEnabled(getActivity());
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && null != screenReceiver) {
            getActivity().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        // Resets the shared flag unconditionally, even if this page set it to false.
        StatusBarHelper.setForceImmersive(false);
        super.onDestroy();
    }

    /**
     * Subclasses can override this to force immersive mode; initViews passes the value to
     * setForceImmersive before applying it.
     */
    protected boolean shouldMakeTranslucent() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        StatusBarHelper.setForceImmersive(shouldMakeTranslucent());
        StatusBarHelper.applyImmersiveIfEnabled(getActivity());
        // Close this page when the close broadcast arrives.
        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }
    }
}
