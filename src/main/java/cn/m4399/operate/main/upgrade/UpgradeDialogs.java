/*
 * Builds and shows the dialog that announces an SDK upgrade. showUpgradeDialog picks a dialog
 * class from the UpgradeModel's flags, and whichever dialog it picks gets the caller's dismiss
 * listener. UpgradeDialog shows the title, an HTML message, the release date and the APK size. In
 * compel mode it drops the "next time" button and needs two quick back presses, which exit the
 * app. Its positive button opens the game detail page in the game box; ExternalUpdateDialog
 * changes only that button, loading the model's URL in an HTML page when one is present.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.DujiaTracker;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkCore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialogs {

  /**
   * Fallback when the model matches none of the known upgrade kinds: a title-only message dialog
   * whose confirm button just closes it.
   */
  private static Dialog createUnknownErrorDialog(Activity activity) {
    final BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
        .setTitleRes(ResourceIds.resId("m4399_ope_upd_check_error_unknown"))
        .setPositiveButton(ResourceIds.resId("m4399_action_confirm"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
    return new MessageDialog(activity, builder);
  }

  static void showUpgradeDialog(UpgradeModel upgradeInfo,
                                DialogInterface.OnDismissListener dismissListener) {
    Logger.verbose("[Upgrade] %s, %s, %s, %s, %s",
        upgradeInfo.getApkUrl(), upgradeInfo.getPatchUrl(), upgradeInfo.getApkPackage(),
        upgradeInfo.isCompel(), upgradeInfo.getSourceMd5());

    Activity activity = SdkCore.getInstance().getActivity();
    Dialog dialog;

    // The checks run in this order and the first match wins, so a model flagged for more than one
    // kind gets the earlier dialog.
    if (upgradeInfo.isNotGameBoxUpgrade()) {
      dialog = new DownloadUpgradeDialog(activity, upgradeInfo);
    } else if (upgradeInfo.isGameBoxNotAllowed()) {
      dialog = new ExternalUpdateDialog(activity, upgradeInfo);
    } else if (upgradeInfo.isGameBoxOnlyUpgrade()) {
      dialog = new UpgradeDialog(activity, upgradeInfo);
    } else {
      // Unknown, show error message
      dialog = createUnknownErrorDialog(activity);
    }

    // The listener goes on whichever dialog was chosen, including the error fallback, so the
    // caller learns when any of them closes.
    dialog.setOnDismissListener(dismissListener);
    dialog.show();
  }

  static class UpgradeDialog extends BaseDialog {
    /**
     * Window in which a second back press in compel mode exits the app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000;
    UpgradeModel upgradeInfo;
    /**
     * Starts at zero, so the first back press always falls outside the window and only shows the
     * hint.
     */
    private long lastBackPressTime = 0;

    public UpgradeDialog(@NonNull Activity activity, final UpgradeModel upgradeInfo) {
      super(activity, new DialogBuilder()
          .setContentLayout(ResourceIds.layoutId("m4399_ope_upgrade_dialog_redirect"))
          .setWidth(ResourceIds.dimenId("m4399_dialog_width_medium"))
          .setCancelable2(!upgradeInfo.isCompel()));

      this.upgradeInfo = upgradeInfo;
      setOwnerActivity(activity);
    }

    @Override
    protected void onInitView() {
      // Compel mode makes the dialog non-cancelable, and touches outside never close it in either
      // mode.
      setCancelable(!upgradeInfo.isCompel());
      setCanceledOnTouchOutside(false);

      setTitle(ResourceIds.formatString(ResourceIds.resId("m4399_ope_upd_title"),
          upgradeInfo.getVersionName()));

      inflateStub(ResourceIds.viewId("m4399_id_stub_positive_container"));
      // Optional upgrades get a second button and a divider; compel mode keeps only the positive
      // button and gives it the single-button background.
      if (!upgradeInfo.isCompel()) {
        inflateStub(ResourceIds.viewId("m4399_id_stub_negative_container"));
        inflateStub(ResourceIds.viewId("m4399_id_stub_vertical_divider"));

        TextView negative = findViewById(ResourceIds.viewId("m4399_id_tv_negative"));
        negative.setText(ResourceIds.resId("m4399_ope_upd_action_next_time"));
        negative.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
      } else {
        findViewById(ResourceIds.viewId("m4399_id_tv_positive"))
            .setBackgroundResource(ResourceIds.drawableId("m4399_ope_support_dialog_btn_single_bg"));
      }
      bindPositiveButton();
    }

    @Override
    public void onBackPressed() {
      // Example: a press at t=0 shows the hint and records 0; a press at t=1500 is under 2000 ms,
      // so the dialog closes and the app exits; a press at t=2500 would instead show the hint
      // again and restart the window.
      if (upgradeInfo.isCompel()) {
        long current = System.currentTimeMillis();
        if (current - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
          dismiss();
          AppUtils.exitApp(SdkCore.getInstance().getActivity());
        } else {
          AppNavigator.showToast(ResourceIds.resId("m4399_ope_upd_force_hint"));
          lastBackPressTime = current;
        }
      } else {
        super.onBackPressed();
      }
    }

    @Override
    protected void initData() {
      bindMessageAndTime();

      // Size in megabytes with one decimal, e.g. 15728640 bytes / 1048576 = 15.0, giving "15.0M",
      // which is then set in the primary color inside the size template.
      String formatSize = String.format(Locale.getDefault(), "%.1fM",
          upgradeInfo.getApkSizeBytes() / Upgrader.BYTES_PER_MB);

      TextView tvState = findViewById(ResourceIds.viewId("m4399_ope_upd_tv_state"));
      tvState.setVisibility(View.VISIBLE);
      tvState.setText(StringKit.formatWithStyles(ResourceIds.resId("m4399_ope_upd_fmt_apk_size"),
          new Pair<String, CharacterStyle[]>(
              formatSize,
              new CharacterStyle[]{new ForegroundColorSpan(
                  ResourceIds.getColor(ResourceIds.colorId("m4399_ope_color_primary")))}
          )));
    }

    /**
     * Html.fromHtml collapses plain newlines, so each CRLF pair in the message becomes a <br/>
     * first; a lone LF is left as it is.
     */
    protected void bindMessageAndTime() {
      // This content can render html tags.
      // Replace all line feed as <br>
      ((TextView) findViewById(ResourceIds.viewId("m4399_ope_upd_tv_message")))
          .setText(Html.fromHtml(upgradeInfo.getUpgradeMsg().replaceAll("\r\n", "<br/>")));
      TextView time = findViewById(ResourceIds.viewId("m4399_ope_upd_tv_time"));
      // The dateline is passed to Date as milliseconds since the epoch and shown as yyyy-MM-dd in
      // the default locale.
      String formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
          .format(new Date(upgradeInfo.getDateline()));
      time.setText(ResourceIds.formatString(ResourceIds.resId("m4399_ope_upd_time"), formatDate));
    }

    /**
     * Reports a stat and click 66, then opens the game's detail page in the game box, tagged with
     * a trace key read from resources; ExternalUpdateDialog replaces this binding.
     */
    protected void bindPositiveButton() {
      TextView update = findViewById(ResourceIds.viewId("m4399_id_tv_positive"));
      update.setText(ResourceIds.resId("m4399_ope_upd_check_external_update"));
      update.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DujiaTracker.sendStat(DujiaTracker.UPDATE_YXH_ACTION);
          ClickEventReporter.reportClick(66);
          // To game detail on game box
          new GameBoxLauncher().withGameDetail().withTraceBuilder(new EventKeyBuilder()
              .addPart(ResourceIds.getString(
                  ResourceIds.resId("m4399_ope_upd_check_external_update_trace"))))
              .launchOnUiThread(getOwnerActivity());
        }
      });
    }
  }

  /**
   * Same layout, texts and back handling as UpgradeDialog; only the action of the positive button
   * differs.
   */
  static class ExternalUpdateDialog extends UpgradeDialog {

    public ExternalUpdateDialog(@NonNull Activity activity, UpgradeModel upgradeInfo) {
      super(activity, upgradeInfo);
    }

    @Override
    protected void bindPositiveButton() {
      TextView button = findViewById(ResourceIds.viewId("m4399_id_tv_positive"));
      button.setText(ResourceIds.resId("m4399_ope_upd_check_external_update"));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // An empty getUrl() sends the user to the game box; otherwise that page is loaded.
          if (TextUtils.isEmpty(upgradeInfo.getUrl())) {
            // No html url, redirect to GameBox
            DujiaTracker.sendStat(DujiaTracker.UPDATE_YXH_WAP_URL_NULL);
            ClickEventReporter.reportClick(66);
            // To game detail on game box
            new GameBoxLauncher().withGameDetail().withTraceBuilder(new EventKeyBuilder()
                .addPart(ResourceIds.getString(
                    ResourceIds.resId("m4399_ope_upd_check_external_update_trace"))))
                .launchOnUiThread(getOwnerActivity());
          } else {
            // Resolve upgrade html content
            DujiaTracker.sendStat(DujiaTracker.UPDATE_WAP);
            // Reports click 67 instead of 66, then shows the page as a translucent page in
            // OperateActivity, with the same version title as the dialog.
            ClickEventReporter.reportClick(67);
            HtmlFragment.newBuilder()
                .setFragmentClass(BaseTranslucentPage.class)
                .setTitle(ResourceIds.formatString(ResourceIds.resId("m4399_ope_upd_title"),
                    upgradeInfo.getVersionName()))
                .setEntryUrl(upgradeInfo.getUrl())
                .show(getOwnerActivity(), OperateActivity.class);
          }
        }
      });
    }
  }
}
