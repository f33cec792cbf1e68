/*
 * Shows a dialog with a title, body text, an optional close icon and an optional confirm button.
 * The confirm button opens a BindPhoneFullScreenDialog for the given phone. When that dialog
 * closes with result code 1 or 2, the callback receives success and this dialog dismisses itself.
 * From initData until dismiss, the dialog is registered as an account observer with SdkCore, so a
 * UserModel notification while it is showing also closes it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends BaseDialog implements Observer {
    private final ResponseCallback<Void> callback;
    private final String title;
    private final String content;
    private final String buttonText;
    private final String phone;
    private final boolean showClose;
    /**
     * Time in milliseconds of the last accepted confirm click. It starts at 0, so the first click
     * always gets through the 2000 ms debounce.
     */
    private long lastClickTime;

    public CouponVerifyDialog(@NonNull Activity context, String title, String content, String buttonText, String phone, boolean showClose,
                              ResponseCallback<Void> callback) {
        super(context, new DialogBuilder()
                .setContentLayout(ResourceIds.layout("m4399_ope_coupon_verify_dialog"))
                .setCancelable2(true)
                .setWidth(ResourceIds.dimen("m4399_ope_dialog_width_304"))
        );
        setCanceledOnTouchOutside(false);
        // The confirm handler reads the owner activity to build the binding dialog, so it has to
        // be set here.
        setOwnerActivity(context);

        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.phone = phone;
        this.showClose = showClose;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the observer pairs with the addAccountObserver call in initData, so a dismissed
        // dialog gets no further account updates.
        SdkCore.getInstance().removeAccountObserver(this);
    }

    @Override
    protected void initData() {
        View btnClose = findViewById(ResourceIds.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is hidden.
        btnClose.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AlignTextView alignTextViewTitle = findViewById(ResourceIds.id("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView alignTextViewContent = findViewById(ResourceIds.id("m4399_ope_id_atv_coupon_verify_content"));
        Button btnConfirm = findViewById(ResourceIds.id("m4399_ope_id_btn_coupon_verify_confirm"));

        alignTextViewTitle.setContent(title, ResourceIds.color("m4399_ope_color_333333"), 4.5f, 16);
        alignTextViewContent.setContent(content, ResourceIds.color("m4399_ope_color_666666"), 2.0f, 14);
        // The button is shown only when both the label and the phone are non-empty, because the
        // binding flow needs the phone.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(this.phone)) {
            btnConfirm.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(buttonText);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click 1500 ms after the last accepted one returns here without opening a
                    // second binding dialog, while a click at 2000 ms or later goes through.
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phone);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only result codes 1 and 2 count as success. Any other code leaves
                            // this dialog open and the callback uncalled.
                            int resultCode = dialog.resultCode;
                            if (resultCode == 1 || resultCode == 2) {
                                callback.onResult(Result.SUCCESS);
                                CouponVerifyDialog.this.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

        // Registration happens after the views are wired and is undone in dismiss.
        SdkCore.getInstance().addAccountObserver(this);
    }

    @Override
    protected void onInitView() {

    }



    @Override
    public void update(Observable o, Object arg) {
        // Other notification arguments, or updates that arrive while the dialog is hidden, are
        // ignored.
        if (arg instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
