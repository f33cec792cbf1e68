package cn.m4399.operate.account.ui.loading;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.ResourceIds;

/**
 * This Class is used for simulation of the loading inside the app lib.
 * It is a non-cancelable alert dialog with a rotating loading indicator.
 * The <code>umcsdk_loading_alert</code> layout is used to create and design the alert.
 */
public class LoadingDialog extends AlertDialog {
    private final int iconRes;

    public LoadingDialog(Context context, int iconRes) {
        super(context);
        this.iconRes = iconRes;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the content view of the alert i.e. xml file
        setContentView(ResourceIds.getLayout("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // set the animation of the image view
        ImageView icon = ((ImageView) findViewById(ResourceIds.getId("ct_account_login_loading")));
        icon.setImageResource(iconRes);
        icon.startAnimation(AnimationUtils.loadAnimation(getContext(),
                ResourceIds.getAnim("ct_account_rotate_anim_iv")));
    }
}
