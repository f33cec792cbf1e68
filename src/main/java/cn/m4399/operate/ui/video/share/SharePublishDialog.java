/*
 * Shows a share dialog for a recorded video and sends the video to one of three targets picked
 * from a grid: the game center package, or one of two chat activities through an explicit
 * ACTION_SEND. showShareDialog stores the path in the static videoPath and looks up the video's
 * stored record. It also wraps the caller's callback so that a successful share removes that
 * record. When no record exists, prepareShare starts a background task that stores one, then reads
 * it back after a delay before launching. The game center route checks the installed version and a
 * server-supplied minimum duration before shareRecord hands paths or content uris to
 * GameBoxLauncher.
 */
package cn.m4399.operate.ui.video.share;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ScreencapLabels;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;
import cn.m4399.operate.video.record.container.RecordContainer;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SharePublishDialog extends ActionDialog {
    /**
     * Version gates checked through ActionLauncher.compareVersion: 6.7.0 for the duration-checked
     * publish path, and 6.8.0 for passing content uris on Android R and above.
     */
    private static final String MIN_VERSION_6_8 = "6.8.0";
    private static final String MIN_VERSION_6_7 = "6.7.0";
    /**
     * Activity class names used as the explicit component of the ACTION_SEND intent for each chat
     * target.
     */
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * The wrapped callback from showShareDialog. It receives FAILED from the close button and
     * SUCCESS from sendVideoIntent, and shareRecord passes it on to GameBoxLauncher.
     */
    private final ResponseCallback<Void> callback;
    /**
     * Set once this dialog has asked VideoCache to store a record for the video. From then on the
     * delayed step re-reads model, and a video that is too short has that stored record deleted
     * again.
     */
    private boolean cacheRequested;
    /**
     * Null when the video had no stored record at show time; prepareShare replaces it with the
     * re-read record.
     */
    private StorageModel model;
    /**
     * Static: showShareDialog sets it, and prepareShare and initData read it. Showing a second
     * dialog replaces it for every instance.
     */
    private static String videoPath;

    SharePublishDialog(@NonNull Activity activity, StorageModel model, ResponseCallback<Void> callback) {
        super(activity, new DialogBuilder()
                .setWidth(ResourceIds.getDimen("m4399_ope_dialog_width_304"))
                .setTheme(ResourceIds.getStyle("m4399.Theme.Dialog.Base"))
                .setContentLayout(ResourceIds.getLayout("m4399_record_publish_dialog")));

        this.model = model;
        this.callback = callback;

        // Stored so that initData and sendVideoIntent can reach the activity through
        // getOwnerActivity.
        setOwnerActivity(activity);
    }

    /**
     * Returns the count from FileInputStream.available, or 0 when the file cannot be opened or
     * read.
     */
    private long getFileSize(String path) {
        long length = 0;
        try (FileInputStream fis = new FileInputStream(path)) {
            length = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    private void launchGameBox(final Activity activity) {
        String version = AppUtils.fetchGameCenterVersionName();
        // At 6.7.0 or above the video is published with the game box; an older version only opens
        // the game box with no video attached.
        if (ActionLauncher.compareVersion(version, MIN_VERSION_6_7) >= 0) {
            ScreencapLabels.loadTips(new ResponseCallback<ScreencapLabels.ScreencapTips>() {
                @Override
                public void onResult(Result<ScreencapLabels.ScreencapTips> result) {
                    if (result.isSuccess()) {
                        if (model == null) {
                            // No record yet, so prepareShare stores one and, once it can be read
                            // back, calls this method again with model set.
                            prepareShare(activity, "com.m4399.gamecenter", "");
                        } else {
                            // Rounded to whole seconds, e.g. 2600 ms gives 3, which is then
                            // compared with the minimum in the loaded tips.
                            int seconds = Math.round(model.duration / 1000f);
                            // Videos shorter than the configured minimum are rejected with a tip
                            if (seconds < result.getData().videoShareTime) {
                                AppNavigator.showToastText(result.getData().videoShareTips);
                                // Only a record this dialog created itself is removed; passing
                                // false keeps the video and thumbnail files on disk.
                                if (cacheRequested) {
                                    getRecordContainer().recordStorage.deleteRecord(model, false);
                                }
                            } else {
                                shareRecord(
                                        activity, "com.m4399.gamecenter", Math.round(model.duration / 1000f)
                                );
                            }
                        }
                    }
                }
            });
        } else {
            new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getString("m4399_ope_game_box_from_publish"))
                    .launchGameBox(activity);
        }
    }

    /**
     * Fills the grid with three fixed channels. Taps are routed by matching the tapped label
     * against the same resource lookups used to build the items, so labels and checks must change
     * together.
     */
    private void setupShareGrid(final Activity activity, GridView gridView) {
        ArrayList items = new ArrayList<>();
        items.add(new ShareItemHolder.ShareItem(
                ResourceIds.getString(ResourceIds.getString("m4399_ope_share_game_store")),
                ResourceIds.getDrawable("m4399_ope_share_gamebox_icon")));
        items.add(new ShareItemHolder.ShareItem(
                ResourceIds.getString(ResourceIds.getString("m4399_ope_share_qq")),
                ResourceIds.getDrawable("m4399_ope_share_qq_icon")
        ));
        items.add(new ShareItemHolder.ShareItem(
                ResourceIds.getString(ResourceIds.getString("m4399_record_publish_wechat")),
                ResourceIds.getDrawable("m4399_ope_share_weixin")));

        // One column per item keeps every channel on a single row.
        gridView.setNumColumns(items.size());
        gridView.setAdapter(new CheckableGridAdapter(
                gridView, items, ShareItemHolder.class,
                ResourceIds.getLayout("m4399_ope_share_channel_item")
        ));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String resultMessage;
                // Without a network no channel is tried; the toast key set here is resolved at the
                // end.
                if (!AppCheck.isNetworkAvailable()) {
                    resultMessage = "m4399_network_error_no_connection";
                } else {
                    ShareItemHolder.ShareItem item = (ShareItemHolder.ShareItem) parent.getAdapter().getItem(position);
                    // The game center channel never shows a toast here; when the app is missing,
                    // GameCenterLauncher takes over.
                    if (item.name.equals(ResourceIds.getString(ResourceIds.getString("m4399_ope_share_game_store")))) {
                        if (AppCheck.isGameCenterInstalled()) {
                            launchGameBox(activity);
                        } else {
                            new GameCenterLauncher().launch(activity, false, ResourceIds.getString("m4399_ope_game_box_from_publish"));
                        }
                        return;
                    }

                    if (item.name.equals(ResourceIds.getString(ResourceIds.getString("m4399_ope_share_qq")))) {
                        if (AppCheck.isQQInstalled()) {
                            prepareShare(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);
                            return;
                        } else {
                            resultMessage = "m4399_ope_share_install_qq_worn";
                        }
                    } else if (item.name.equals(ResourceIds.getString(ResourceIds.getString("m4399_record_publish_wechat")))) {
                        if (AppCheck.isWeChatInstalled()) {
                            prepareShare(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                            return;
                        } else {
                            resultMessage = "m4399_ope_share_install_wechat_worn";
                        }
                    } else {
                        // An unmatched item does nothing.
                        return;
                    }
                }
                // Reached only in the no-network and not-installed cases, each of which has set a
                // string resource name.
                AppNavigator.showToast(ResourceIds.getString(resultMessage));
            }
        });
    }

    /**
     * Publishes model's video through GameBoxLauncher with three inputs: an app-icon thumbnail
     * from ensureThumbnail, the record's own frame thumbnail, and the duration in seconds.
     */
    private void shareRecord(final Activity activity, String component, int duration) {
        String thumbnail = ensureThumbnail();
        String mp4 = model.mp4;
        String thumb = model.thumbnail;

        // From Android R on, raw paths are replaced by FileProvider content uris with read
        // permission granted to the target package. This needs game center 6.8.0 or newer; older
        // versions just open the game box.
        if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.R){
            String version = AppUtils.fetchGameCenterVersionName();
            if (ActionLauncher.compareVersion(version, MIN_VERSION_6_8) < 0) {
                new GameBoxLauncher()
                        .withGameDetail(ResourceIds.getString("m4399_ope_game_box_from_publish"))
                        .launchGameBox(activity);
                return;
            }
            // Hand the files over as content uris readable by the target package
            String authority = activity.getApplicationInfo().packageName + "." + OperateSdk2.getOptions().authority + ".FileProvider";
            Uri inputMp4 = FileProvider.getUriForFile(activity, authority, new File(mp4));
            Uri inThumbnail = FileProvider.getUriForFile(activity, authority, new File(thumbnail));
            Uri inThumb = FileProvider.getUriForFile(activity, authority, new File(thumb));
            activity.grantUriPermission(component,inputMp4,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(component,inThumbnail,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(component,inThumb,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            thumbnail = String.valueOf(inThumbnail);
            mp4 = String.valueOf(inputMp4);
            thumb =      String.valueOf(inThumb);
        }
        new GameBoxLauncher()
                .withGameDetail(ResourceIds.getString("m4399_ope_game_box_from_publish"))
                .withVideoPublish(thumbnail, mp4, thumb, getFileSize(model.mp4), duration)
                .launchWithCallback(activity, callback);
        ClickEventReporter.reportClick(104);
    }

    /**
     * Entry point; it must run before any instance method that reads the static videoPath.
     */
    public static void showShareDialog(
            @NonNull Activity activity, final String videoPath, final ResponseCallback<Void> callback) {
        SharePublishDialog.videoPath = videoPath;

        // A null result marks a video that was never stored; the wrapper below then removes the
        // record that prepareShare creates once sharing succeeds.
        final StorageModel model = getRecordContainer().recordStorage.findRecord(videoPath);
        final boolean isNewRecord = model == null;

        new SharePublishDialog(activity, model, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                callback.onResult(result);
                // After success, the record is removed only for new videos or records of type 1;
                // the short-circuit keeps a null model from being read.
                if (result.isSuccess() && (isNewRecord || model.type == 1)) {
                    getRecordContainer().recordStorage.removeRecord(videoPath);
                }
            }
        }).show();
        ClickEventReporter.reportClick(65);
    }

    /**
     * Makes sure a stored record exists before sharing. The first call per dialog starts a type 0
     * thumbnail task, and every call schedules a follow-up that routes to launchGameBox or
     * sendVideoIntent.
     */
    private void prepareShare(final Activity activity, final String component, final String main) {
        if (model == null && !cacheRequested) {
            cacheRequested = true;
            getRecordContainer().recordStorage.generateThumbnail(videoPath, 0);
        }
        // Give the thumbnail task time to store the record before reading it back
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cacheRequested) {
                    model = getRecordContainer().recordStorage.findRecord(videoPath);
                }
                // If the task has not stored the record within the delay, or has failed, the tap
                // has no effect.
                if (model == null) {
                    return;
                }
                if (component.equals("com.m4399.gamecenter")) {
                    launchGameBox(activity);
                } else {
                    sendVideoIntent(component, main);
                }
            }
        }, 500);
    }

    /**
     * Reports success to the callback before launching, then sends the video to the chosen
     * activity as an ACTION_SEND stream.
     */
    private void sendVideoIntent(String component, String main) {
        // callback result
        callback.onResult(Result.SUCCESS);

        // build uri
        Uri videoUri = Uri.fromFile(new File(model.mp4));
        // From Android N on, a file uri handed to another app throws FileUriExposedException, so a
        // FileProvider content uri is used instead.
        if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = getOwnerActivity().getApplicationInfo().packageName + "." + OperateSdk2.getOptions().authority + ".FileProvider";
            videoUri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(model.mp4));
        }

        // build intent
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        // setType returns the same intent, so shareIntent and intent are one object.
        Intent shareIntent = intent.setType("video/*");
        shareIntent.setComponent(new ComponentName(component, main));

        // launch intent
        SdkCore.getInstance().getActivity().startActivity(shareIntent);

        // The event id depends only on whether the target is the first chat package; any other
        // component reports the second id.
        ClickEventReporter.reportClick(component.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Writes the top task's application icon once to op_video/<appId>icon.jpg under external files
     * and returns that path. Later calls reuse the file while it stays readable.
     */
    private String ensureThumbnail() {
        Context context = OperateSdk2.getAppContext();
        String name = SdkCore.getInstance().getLaunchInfo().appId + "icon.jpg";
        String path = FileUtils.joinPaths(FileUtils.joinPaths(context.getExternalFilesDir(null).getAbsolutePath(), "op_video"), name);
        if (!FileUtils.isReadable(path)) {
            try{
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.RunningTaskInfo cur = activityManager.getRunningTasks(1).get(0);
                String packageName = cur.topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                // Exceptions here, such as an icon that is not a BitmapDrawable, are logged, and
                // the path is returned even though no file was written.
                Drawable tempIcon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
                Bitmap bitmapIcon = ((BitmapDrawable) tempIcon).getBitmap();
                File thumbnail = new File(path);
                FileOutputStream fos = new FileOutputStream(thumbnail);
                bitmapIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return path;
    }

    private static RecordContainer getRecordContainer() {
        return RecordContainer.getInstance();
    }

    /**
     * Wires the close button, sets a rounded preview image and builds the channel grid.
     */
    @Override
    protected void initData() {
        setOnClick(ResourceIds.getId("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(Result.FAILED);
                dismiss();
            }
        });

        GridView gv = (GridView) findViewById(ResourceIds.getId("m4399_ope_share_gv_channel"));
        ImageView picture = (ImageView) findViewById(ResourceIds.getId("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // Without a stored record the preview comes from the video itself; getFrameAtTime takes
        // microseconds, so 500 asks for the frame nearest 0.5 ms.
        if (model == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a record, the stored thumbnail file is decoded instead.
            drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), model.thumbnail);
        }

        // A failed frame grab leaves drawable null, which clears the image.
        if (null != drawable) {
            drawable.setCornerRadius(ResourceIds.dp(12f));
        }
        picture.setImageDrawable(drawable);
        setupShareGrid(getOwnerActivity(), gv);
    }
}
