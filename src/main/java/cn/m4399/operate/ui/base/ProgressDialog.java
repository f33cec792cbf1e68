/*
 * Wrap-content progress dialog with an optional message and a tinted progress image. Both
 * constructors build the same dialog setup and differ only in how the message is supplied. show3
 * constructs and shows the dialog in one call, returning it so the caller can dismiss it.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.ResourceHelper2;

public class ProgressDialog extends BaseDialog {

  private final CharSequence message;

  public ProgressDialog(Activity context, int message) {
    super(context, new DialogBuilder()
        .setContentLayout(ResourceHelper2.findLayout("m4399_ope_support_dialog_progress_layout"))
        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        .setTheme(ResourceHelper2.findStyle("m4399.Theme.Dialog.Base")));
    // The int is a string resource id, resolved through ResourceHelper2.
    this.message = ResourceHelper2.getString(message);
  }

  public ProgressDialog(Activity context, CharSequence message) {
    super(context, new DialogBuilder()
        .setContentLayout(ResourceHelper2.findLayout("m4399_ope_support_dialog_progress_layout"))
        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        .setTheme(ResourceHelper2.findStyle("m4399.Theme.Dialog.Base")));
    this.message = message;
  }

  public static ProgressDialog show3(Activity context, int message) {
    ProgressDialog pd =
        new ProgressDialog(context, message);
    pd.show();
    return pd;
  }

  @Override
  protected void onInitView() {
    // An empty message leaves the text view as the layout defines it.
    if (!TextUtils.isEmpty(message)) {
      setText3(ResourceHelper2.findId("m4399_id_tv_progress_message"), message);
    }
  }

  @Override
  protected void initData() {
    final ImageView iv = (ImageView) findViewById(ResourceHelper2.findId("m4399_id_iv_cpb"));
    // Tints the progress image with the progress color resource.
    ImageLoader.tint(iv,
        ResourceHelper2.getColor(ResourceHelper2.findColor("m4399_color_progress")), 0);
  }

  /**
   * Takes a string resource id and replaces the message shown.
   */
  public void setMessage(int message) {
    setTextRes(ResourceHelper2.findId("m4399_id_tv_progress_message"), message);
  }
}
