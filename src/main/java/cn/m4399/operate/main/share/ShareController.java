/*
 * Drives the share flow. The static startShare fetches share info behind a progress dialog and,
 * when any of the four channel lists is non-empty, opens the share screen with the info passed as
 * a serializable extra. Instance methods forward work from that screen to ShareHelper, for saving
 * and caching images, and to the ShareView, for loading the picture, showing channels and sharing.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.AbsFragment;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.share.ShareHelper.ShareInfo;

/**
 * The controller, manage the model and view.
 */
public class ShareController {
    /**
     * Receives every UI-facing call; set once in the constructor.
     */
    private final ShareView presenter;

    public ShareController(ShareView view) {
        presenter = view;
    }

    public static void startShare(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity, ResourceHelper2.getString("m4399_ope_loading"));
        dialog.show();

        ShareHelper.fetchShareInfo(new ResponseCallback<ShareInfo>() {
            @Override
            public void onResult(final Result<ShareInfo> result) {
                dialog.dismiss();

                final ShareInfo info = result.getData();
                // The || short-circuits, so info is read only when the request succeeded; a
                // success whose four lists are all empty still counts as a failure and only shows
                // the result message.
                if (!result.isSuccess()
                        || (info.picPlatformChannels.size() <= 0 && info.picOtherChannels.size() <= 0
                        && info.detailPlatformChannels.size() <= 0 && info.detailOtherChannels.size() <= 0)) {
                    AppNavigator.showToastText(result.getMessage());
                    return;
                }

                AbsActivity.builder(activity, OperateActivity.class)
                        .setEntryFragment(ShareChannel.class)
                        .withSerializable(ShareChannel.SHARE_ENTITY_KEY, info)
                        .start();
            }
        });
    }

    void reportShare(final AbsFragment fragment, final ShareInfo info) {
        presenter.loadPicture(info, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
    }

    /**
     * Reports the outcome with the server-supplied texts from the share section, saveSuccessMsg or
     * saveFailMsg.
     */
    void saveImage(final Context context, final Bitmap bitmap, final ShareInfo info) {
        ShareHelper.saveImageToGallery(context, bitmap, info.picUrl, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                presenter.showMessage(result.isSuccess() ? info.saveSuccessMsg : info.saveFailMsg);
            }
        });
    }

    void shareToChannels(final ShareInfo info) {
        presenter.loadPicture(info, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // If the picture fails to load, the channels are neither shown nor bound.
                if (!result.isSuccess()) {
                    return;
                }

                presenter.showChannels(info);
                // Only the picture channel lists are bound here; the detail lists are not used on
                // this path.
                presenter.bindChannelClicks(info, info.picPlatformChannels, info.picOtherChannels);
            }
        });
    }

    /**
     * ensurePicturesDir first hands the pictures directory to FileUtils.deleteFile;
     * saveBitmapToCache then re-creates it with makeDirs before writing the file.
     */
    void cacheShareImage(String picUrl, Bitmap bmp) {
        ShareHelper.ensurePicturesDir();
        ShareHelper.saveBitmapToCache(picUrl, bmp);
    }

    void shareContent(String name, ShareInfo share) {
        presenter.shareToChannel(name, share);
    }
}
