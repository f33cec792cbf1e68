/*
 * Builds a network error dialog with two actions. The constructor sets width, content layout,
 * title and setCancelable2(false) on the caller's builder before ActionDialog receives it.
 * initData then binds two buttons of that layout: one opens the system Wi-Fi settings, and the
 * other opens a help page in a browser.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;

public class NetworkErrorDialog extends ActionDialog {
    private static final String MIUI_GUIDE_URL = "https://www.vendor.example/help/abox_guide_miui.html";
    private static final String COMMON_GUIDE_URL = "https://www.vendor.example/help/abox_guide_common.html";

    public NetworkErrorDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder
                        .setWidth(ResourceIds.getDimenId("m4399_ope_dialog_width_304"))
                        .setContentLayout(ResourceIds.getLayoutId("m4399_ope_network_error_dialog"))
                        .setCancelable2(false).setTitleRes(ResourceIds.getStringId("m4399_ope_network_error_dialog_title"))
        );
    }

    @Override
    protected void initData() {
        setOnClick(ResourceIds.getViewId("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Starts settings only when some activity resolves the intent, so a device without
                // that screen just logs instead of throwing.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.debug("can not open wifi settings");
                }
            }
        });

        setOnClick(ResourceIds.getViewId("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DeviceInfo.isMiui() chooses between two guide pages.
                final String url = (DeviceInfo.isMiui()
                        ? "https://www.vendor.example/help/abox_guide_miui.html"
                        : "https://www.vendor.example/help/abox_guide_common.html");

                // appendQueryParameter encodes both values, so device info containing spaces or
                // symbols still yields a valid query.
                final Uri uri = Uri.parse(url).buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", AppUtils.getDeviceInfo())
                        .build();

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // There is no resolve check here, so a missing browser is handled by catching
                // ActivityNotFoundException.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.debug("can not open webpage");
                }
            }
        });
    }
}
