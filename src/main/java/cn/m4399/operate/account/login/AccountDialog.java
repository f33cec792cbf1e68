/*
 * A dialog base that shows the layout whose id comes from the config and wires three views: cancel
 * dismisses, confirm calls onConfirm and then dismisses, and a text view shows privacy links built
 * from the same config. Subclasses supply the confirm action and the response to a privacy link. A
 * tap on a link passes through the anonymous PrivacyTextBuilder to onPrivacyClick, together with
 * the dialog's owner activity.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.PrivacyClauses;
import cn.m4399.operate.PrivacyTextBuilder;
import cn.m4399.operate.ResourceIds;

public abstract class AccountDialog extends Dialog {
  private final int layoutId;
  private final OperateConfigBuilder dialogConfig;

  public AccountDialog(@NonNull Activity activity, OperateConfigBuilder config) {
    super(activity, ResourceIds.getStyleId("ct_account_dialog_theme"));
    this.layoutId = config.getPrivacyDialogId();
    this.dialogConfig = config;
    // The privacy text builder reads the activity back through getOwnerActivity, so this must be
    // set before onCreate builds the text.
    setOwnerActivity(activity);
  }

  public abstract void onConfirm();

  public abstract void onPrivacyClick(Activity activity, PrivacyClauses.PrivacyLink privacy);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(layoutId);

    findViewById(ResourceIds.getViewId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    findViewById(ResourceIds.getViewId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // onConfirm runs while the dialog is still showing; dismiss follows whatever it does.
        onConfirm();
        dismiss();
      }
    });

    TextView privacyTextView = findViewById(ResourceIds.getViewId("ct_account_dialog_privacy"));
    // Without LinkMovementMethod, clickable spans in the text ignore taps.
    privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight stops the tapped link from being shaded.
    privacyTextView.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
    privacyTextView.setText(new PrivacyTextBuilder() {
      @Override
      public Activity getActivity(View widget) {
        return getOwnerActivity();
      }

      @Override
      protected void onLinkClick(Activity activity, PrivacyClauses.PrivacyLink privacy) {
        onPrivacyClick(activity, privacy);
      }
    }.build(dialogConfig));
  }
}
