/*
 * A share sheet fills a platform ("internal") grid and an "other" ("external") grid from a
 * ShareInfo read out of the fragment arguments, and passes item clicks to a ShareController that
 * calls back through the ShareView methods. isReady must load shareInfo before initViews uses it.
 * A share is sent as an explicit intent to the game center package carrying user, game and device
 * values and, in image mode, a FileProvider URI. If the network is down or the intent cannot be
 * resolved, GameCenterLauncher is started instead. Picture loading runs a timeout monitor next to
 * the image request, and every outcome ends in cancelDownload.
 */
package cn.m4399.operate.main.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.Logger;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.network.ImageRequestBuilder;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsFragment;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.provider.AppStateMonitor;

import java.io.File;
import java.util.ArrayList;

public class ShareChannel extends AbsFragment implements ShareView {
  /**
   * Argument key under which isReady looks for the serialized ShareInfo.
   */
  static String SHARE_ENTITY_KEY = "key_share_entity";
  private ShareHelper.ShareInfo shareInfo;
  private ShareChannelAdapter internalAdapter;
  private ShareChannelAdapter externalAdapter;
  private GridView internalGrid;
  private GridView externalGrid;
  /**
   * Becomes true only after a picture has been decoded in loadPicture. It selects "image" versus
   * "game" content and whether buildIntent attaches an image URI.
   */
  private boolean imageShareMode;
  private ShareController controller;
  /**
   * Raw decoded bitmap kept for the "save" action. It stays null until a picture loads.
   */
  private Bitmap shareBitmap;
  /**
   * Both monitor fields are non-null only while a download is being watched, and cancelDownload
   * sets them back to null.
   */
  private AppStateMonitor monitor;
  private AppStateMonitor.AbsoluteConditionTask progressTask;

  private Intent buildIntent(String channel, String shareData) {
    Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
    intent.setPackage("com.m4399.gamecenter");
    intent.putExtra("content_type", imageShareMode ? "image" : "game");
    intent.putExtra("to_channel", channel);

    // In image mode the URI is built only when a picture URL exists and the fragment is attached.
    // Otherwise no image_uri extra is sent.
    if (imageShareMode) {
      String url = shareInfo.picUrl;
      if (!TextUtils.isEmpty(url) && getActivity() != null) {
        // The file name is the last path segment, with ".jpg" added unless it already ends in
        // .jpg, .jpeg or .png. For example, ".../covers/b.png" gives "b.png" and ".../covers/pic"
        // gives "pic.jpg".
        String shareImageName =
            url.substring(url.lastIndexOf("/"))
                .replace("/", "")
                .concat((url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) ? "" : ".jpg");
        // The URI points at mainDir/pictures/<name>. This method does not check that the file
        // exists.
        String imagePath =
            OperateSdk2.getOptions().getMainDir()
                + File.separator
                + "pictures"
                + File.separator
                + shareImageName;
        Uri shareUri = toShareUri(getActivity(), new File(imagePath));
        intent.putExtra("image_uri", shareUri.toString());
      }
    } else {
      intent.putExtra("shareData", shareData);
    }

    // shareData is set again here, so it is sent in both modes. The user, game, token and device
    // values are then added to every share intent.
    intent.putExtra("shareData", shareData)
        // 当前用户
        .putExtra("uid", SdkCore.getInstance().getUser().uid)
        // 游戏
        .putExtra("client_id", SdkCore.getInstance().getLaunchInfo().basic.clientId)
        .putExtra("access_token", SdkCore.getInstance().getUser().accessToken)
        .putExtra("device_id", SdkCore.getInstance().getStoredSecret());

    // 分享追踪标记
    String trace =
        new EventKeyBuilder().addPart(getString(ResourceHelper2.getStringId("m4399_ope_share_trace"))).build();
    intent.putExtra("intent_external_trace", trace);

    return intent;
  }

  /**
   * The authority has to match a FileProvider declared for this package. Read permission is
   * granted explicitly to the game center package because it is the only target of the intent.
   */
  private Uri toShareUri(Context context, File file) {
    Uri uri =
        androidx.core.content.FileProvider.getUriForFile(
            context, context.getPackageName() + ".operate.FileProvider", file);
    context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

    return uri;
  }

  /**
   * Attaches a tick listener that reports a failure once elapsed time reaches the task's
   * threshold. Success and failure paths stop it through cancelDownload.
   */
  private void monitorDownload(
      final Dialog progressDialog,
      final NetworkImageView imageView,
      final ResponseCallback<Void> callback) {
    monitor = new AppStateMonitor(1);
    progressTask =
        new AppStateMonitor.AbsoluteConditionTask(10) {
          @Override
          public void onTick(boolean tick, long count, long elapsed, long running) {
            // On timeout this shows the error toast, closes the progress dialog, resets the image
            // view, removes the monitor and fails the caller's callback.
            if (elapsed >= threshold) {
              AppNavigator.showToast(ResourceHelper2.getStringId("m4399_ope_share_pic_down_error"));
              cancelDownload(progressDialog, imageView);
              callback.onResult(Result.FAILED);
            }
          }
        };
    monitor.addTickListener(progressTask);
    monitor.startImmediately();
  }

  /**
   * Each divider line is shown when either the picture list or the detail list of its group has
   * entries. For example, zero picture and two detail platform channels show the internal line.
   */
  private void updateLineVisibility(
      ArrayList<ShareHelper.ShareChannel> picPlatformChannels,
      ArrayList<ShareHelper.ShareChannel> picOtherChannels,
      ArrayList<ShareHelper.ShareChannel> detailPlatformChannels,
      ArrayList<ShareHelper.ShareChannel> detailOtherChannels) {
    int lineVisibility = View.GONE;

    if (picPlatformChannels.size() > 0 || detailPlatformChannels.size() > 0) {
      lineVisibility = View.VISIBLE;
    }

    findView(ResourceHelper2.getId("m4399_ope_id_share_internal_line")).setVisibility(lineVisibility);

    lineVisibility = View.GONE;
    if (picOtherChannels.size() > 0 || detailOtherChannels.size() > 0) {
      lineVisibility = View.VISIBLE;
    }

    findView(ResourceHelper2.getId("m4399_ope_id_share_external_line")).setVisibility(lineVisibility);
  }

  /**
   * True only when picture channels exist and both detail lists are empty. For example, two
   * picture channels and zero detail channels give true.
   */
  private boolean isPicShareOnly() {
    return (shareInfo.picPlatformChannels.size() > 0 || shareInfo.picOtherChannels.size() > 0)
        && (shareInfo.detailPlatformChannels.size() <= 0 && shareInfo.detailOtherChannels.size() <= 0);
  }

  /**
   * Any result from the started share activity closes the whole sheet, whatever the request or
   * result code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    finishActivity2();
  }

  /**
   * This can be reached from the success transform, the failure listener and the timeout. The
   * monitor teardown after the early return only runs while the fields are still set.
   */
  public void cancelDownload(
      Dialog progressDialog, NetworkImageView netNIVImageView) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    netNIVImageView.reset();

    if (monitor == null || progressTask == null) {
      return;
    }
    monitor.stopTicking();
    monitor.removeTickListener(progressTask);
    monitor = null;
    progressTask = null;
  }

  /**
   * Switches both grids to the picture channel lists but recomputes only the internal divider. The
   * external divider keeps its earlier state.
   */
  @Override
  public void showChannels(ShareHelper.ShareInfo shareInfo) {
    internalAdapter =
        new ShareChannelAdapter(
            internalGrid,
            shareInfo.picPlatformChannels,
            ShareChannelHolder.class,
            ResourceHelper2.getLayoutId("m4399_ope_share_channel_item"));
    externalAdapter =
        new ShareChannelAdapter(
            externalGrid,
            shareInfo.picOtherChannels,
            ShareChannelHolder.class,
            ResourceHelper2.getLayoutId("m4399_ope_share_channel_item"));
    internalGrid.setAdapter(internalAdapter);
    externalGrid.setAdapter(externalAdapter);
    int internaLineVisibility = View.GONE;
    if (shareInfo.picPlatformChannels.size() > 0) {
      internaLineVisibility = View.VISIBLE;
    }
    findView(ResourceHelper2.getId("m4399_ope_id_share_internal_line")).setVisibility(internaLineVisibility);
  }

  @Override
  public void loadPicture(final ShareHelper.ShareInfo shareInfo, final ResponseCallback<Void> callback) {
    // Without a picture URL no request or progress dialog is started. The sheet falls back to
    // non-image mode and fails the callback at once.
    if (TextUtils.isEmpty(shareInfo.picUrl)) {
      AppNavigator.showToast(ResourceHelper2.getStringId("m4399_ope_share_pic_down_error"));
      imageShareMode = false;
      callback.onResult(Result.FAILED);
      return;
    }
    final NetworkImageView imageView =
        (NetworkImageView) findView(ResourceHelper2.getId("m4399_ope_id_niv"));
    final Dialog progressDialog =
        ProgressDialog.show3(getActivity(), ResourceHelper2.getStringId("m4399_ope_share_pic_progress"));
    // The timeout watcher starts before the request, so a request that never answers still ends in
    // a failure.
    monitorDownload(progressDialog, imageView, callback);

    ImageRequestBuilder.createWithCacheMode(3)
        .setUrl(shareInfo.picUrl)
        .setTransforms(
            new ImageRequestBuilder.BitmapTransform[]{
                new ImageRequestBuilder.BitmapTransform() {
                  @Override
                  public Drawable transform(BitmapDrawable drawable) {
                    shareBitmap = drawable.getBitmap();
                    RoundedBitmapDrawable d =
                        RoundedBitmapDrawableFactory.create(
                            ResourceHelper2.getResources(), shareBitmap);
                    // The corner radius is 8 dp converted to pixels. At density 2.0 that is 16 px.
                    d.setCornerRadius(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            8,
                            ResourceHelper2.getResources().getDisplayMetrics()));
                    d.setAntiAlias(true);
                    d.setDither(true);
                    controller.cacheShareImage(shareInfo.picUrl, shareBitmap);
                    imageShareMode = true;
                    callback.onResult(Result.SUCCESS);
                    cancelDownload(progressDialog, imageView);
                    findView(ResourceHelper2.getId("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);
                    return d;
                  }
                }
            })
        .setListener(
            new ResponseCallback<Void>() {
              @Override
              public void onResult(Result<Void> result) {
                AppNavigator.showToast(ResourceHelper2.getStringId("m4399_ope_share_pic_down_error"));
                imageShareMode = false;
                callback.onResult(Result.FAILED);
                cancelDownload(progressDialog, imageView);
              }
            })
        .loadInto(imageView);
  }

  @Override
  public void bindChannelClicks(
      final ShareHelper.ShareInfo shareInfo,
      final ArrayList<ShareHelper.ShareChannel> picChannels,
      final ArrayList<ShareHelper.ShareChannel> detailChannels) {
    // Click positions index the list passed in, so it must be the same list, in the same order,
    // that backs the grid's adapter. initViews chooses both with the same rule.
    internalGrid.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            controller.shareContent(picChannels.get(position).func, shareInfo);
          }
        });
    externalGrid.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String func = detailChannels.get(position).func;
            // "make" and "save" are special actions. Every other func value is treated as a
            // channel name to share to.
            if (func.equals("make")) {
              controller.shareToChannels(shareInfo);
            } else if (func.equals("save")) {
              // 保存图片
              controller.saveImage(getContext(), shareBitmap, shareInfo);
            } else {
              controller.shareContent(func, shareInfo);
            }
          }
        });
  }

  @Override
  public void shareToChannel(String channel, ShareHelper.ShareInfo shareInfo) {
    // Without a network the game center launcher is started, with false as its flag, instead of
    // sending the share.
    if (!AppCheck.isNetworkAvailable()) {
      new GameCenterLauncher()
          .launch(
              getActivity(),
              false,
              ResourceHelper2.getStringId("m4399_ope_share_trace"));
      return;
    }

    String shareData = shareInfo.config;
    Intent intent = buildIntent(channel, shareData);
    // If no activity resolves the explicit intent, the launcher is started with true instead.
    if (!AppCheck.canResolve(intent)) {
      new GameCenterLauncher()
          .launch(
              getActivity(),
              true,
              ResourceHelper2.getStringId("m4399_ope_share_trace"));
      return;
    }

    // QQ channels need QQ installed and the two WeChat channels need WeChat. When the app is
    // missing, the text from ShareInfo is shown as a toast and the share stops.
    switch (channel) {
      case "qq":
      case "qzone":
        {
          if (!AppCheck.isQQInstalled()) {
            AppNavigator.showToastText(shareInfo.notQqMsg);
            return;
          }
        }
        break;
      case "wxhy":
      case "wxpyq":
        {
          if (!AppCheck.isWeChatInstalled()) {
            AppNavigator.showToastText(shareInfo.notWeixinMsg);
            return;
          }
        }
    }

    if (!AppCheck.isActivityAlive(getActivity())) {
      return;
    }

    Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
    // Started for a result so that onActivityResult can close the sheet when the game center
    // returns.
    startActivityForResult(intent, 0);
  }

  @Override
  protected int getLayoutId() {
    return ResourceHelper2.getLayoutId("m4399_ope_share_layout");
  }

  @Override
  public void showMessage(String text) {
    AppNavigator.showToastText(text);
  }

  @Override
  @SuppressLint("WrongConstant")
  public void onDestroy() {
    // The orientation is restored only while the activity is still alive, which undoes the
    // portrait lock from initViews.
    if (AppCheck.isActivityAlive(getActivity())) {
      getActivity()
          .setRequestedOrientation(
              OperateSdk4.getInstance().getAccountCallback().getOrientation());
    }
    super.onDestroy();
  }

  @Override
  public void onExit() {
    // Turns off the exit animation, matching the zero transition set when the views were built.
    super.onExit();
    if (getActivity() != null) {
      getActivity().overridePendingTransition(0, 0);
    }
  }

  @Override
  protected boolean isReady() {
    // shareInfo must be present in the arguments. initViews reads it without a null check.
    Bundle args = getArguments();
    if (args != null) {
      shareInfo = (ShareHelper.ShareInfo) args.getSerializable(SHARE_ENTITY_KEY);
    }
    return super.isReady();
  }

  @Override
  @SuppressLint("SourceLockedOrientationActivity")
  protected void initViews() {
    final Activity activity = getActivity();
    if (activity != null) {
      // No window transition, a dialog-style background and a portrait lock make the activity look
      // like a bottom sheet.
      activity.overridePendingTransition(0, 0);
      activity.getWindow().setBackgroundDrawableResource(ResourceHelper2.getDrawableId("m4399_ope_share_dialog_bg"));
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    controller = new ShareController(this);

    TextView shareTitle =
        (TextView) findView(ResourceHelper2.getId("m4399_ope_id_tv_share_title"));
    shareTitle.setText(shareInfo.title);

    internalGrid = (GridView) findView(ResourceHelper2.getId("m4399_ope_id_gv_share_internal"));
    // Detail lists win when they have entries and picture lists are the fallback. For example,
    // zero detail and three picture platform channels fill the internal grid with those three.
    internalAdapter =
        new ShareChannelAdapter(
            internalGrid,
            shareInfo.detailPlatformChannels.size() > 0
                ? shareInfo.detailPlatformChannels
                : shareInfo.picPlatformChannels,
            ShareChannelHolder.class,
            ResourceHelper2.getLayoutId("m4399_ope_share_channel_item"));
    internalGrid.setAdapter(internalAdapter);

    externalGrid = (GridView) findView(ResourceHelper2.getId("m4399_ope_id_gv_share_external"));
    externalAdapter =
        new ShareChannelAdapter(
            externalGrid,
            shareInfo.detailOtherChannels.size() > 0
                ? shareInfo.detailOtherChannels
                : shareInfo.picOtherChannels,
            ShareChannelHolder.class,
            ResourceHelper2.getLayoutId("m4399_ope_share_channel_item"));
    externalGrid.setAdapter(externalAdapter);

    updateLineVisibility(
        shareInfo.picPlatformChannels,
        shareInfo.picOtherChannels,
        shareInfo.detailPlatformChannels,
        shareInfo.detailOtherChannels);

    final TextView cancel =
        (TextView) findView(ResourceHelper2.getId("m4399_ope_id_tv_share_cancel"));
    cancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finishActivity2();
          }
        });

    // The same selection rule as the adapters keeps click positions aligned with the items shown.
    final ArrayList<ShareHelper.ShareChannel> picChannels =
        shareInfo.detailPlatformChannels.size() > 0
            ? shareInfo.detailPlatformChannels
            : shareInfo.picPlatformChannels;
    final ArrayList<ShareHelper.ShareChannel> detailChannels =
        shareInfo.detailOtherChannels.size() > 0
            ? shareInfo.detailOtherChannels
            : shareInfo.picOtherChannels;
    bindChannelClicks(shareInfo, picChannels, detailChannels);

    // After 300 ms, posted through the cancel view, the share is reported to the controller only
    // when the info offers picture channels alone.
    cancel.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (isPicShareOnly()) {
              controller.reportShare(ShareChannel.this, shareInfo);
            }
          }
        },
        300);
  }
}
