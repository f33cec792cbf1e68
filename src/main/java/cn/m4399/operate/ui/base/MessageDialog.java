/*
 * Confirmation dialog that shows an optional text message in a fixed-width confirm layout, sizing
 * the builder before passing it to ActionDialog.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper2;

public class MessageDialog extends ActionDialog {

  private CharSequence message;

  public MessageDialog(Activity context, BaseDialog.DialogBuilder builder) {
    super(context, builder.setWidth(ResourceHelper2.findDimen("m4399_dialog_width_304"))
        .setContentLayout(ResourceHelper2.findLayout("m4399_ope_support_dialog_confirm_layout")));
  }

  public MessageDialog(Activity context, BaseDialog.DialogBuilder builder,
      CharSequence confirmMessage) {
    this(context, builder);
    message = confirmMessage;
  }

  public MessageDialog(Activity context, BaseDialog.DialogBuilder builder, int message) {
    this(context, builder);
    // The int argument is a string resource id, resolved through the activity.
    this.message = context.getString(message);
  }

  @Override
  protected void initData() {
    // The message stub is inflated only for a non-empty message, so an empty one leaves no text
    // view; the scrolling movement method lets long text scroll inside the view.
    if (!TextUtils.isEmpty(message)) {

      ((ViewStub) findViewById(ResourceHelper2.findId("m4399_component_stub_msg_view"))).inflate();

      final TextView tv = findViewById(ResourceHelper2.findId("m4399_component_tv_message"));
      tv.setMovementMethod(new ScrollingMovementMethod());
      tv.setText(message);
    }
  }
}
