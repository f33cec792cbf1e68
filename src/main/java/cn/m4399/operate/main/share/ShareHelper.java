/*
 * Supports the share flow with static helpers and two serializable models. fetchShareInfo posts
 * the saved request pairs plus the user state to the share endpoint and gets back a ShareInfo,
 * whose parse fills channel lists and message texts from the JSON. saveBitmapToCache writes a
 * share image into the pictures directory under the SDK main dir, and saveImageToGallery requires
 * that cached file to exist before writing the bitmap into the device gallery. Both derive the
 * same file name from the picture URL.
 */
package cn.m4399.operate.main.share;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Utils to save share images and fetch share info.
 */
class ShareHelper {
    private static final String SHARE_URL = "https://api.example/openapiv2/share.html";

    /**
     * Passes the pictures directory under the SDK main dir to FileUtils.deleteFile; callers that
     * need the directory afterwards rely on saveBitmapToCache re-creating it.
     */
    static void ensurePicturesDir() {
        FileUtils.deleteFile(OperateSdk2.getOptions().getMainDir() + File.separator + "pictures");
    }

    /**
     * Save image to album.
     *
     * @param context The context of the host.
     * @param bmp     The bitmap to saving
     * @param picUrl  The url of the saving bitmap
     */
    static void saveImageToGallery(Context context, Bitmap bmp, String picUrl, ResponseCallback<Void> callback) {
        // Every exit reports through callback on the calling thread; a null bitmap fails before
        // the URL is read.
        if (null == bmp) {
            callback.onResult(Result.FAILED);
            return;
        }

        String fileName = picUrl.substring(picUrl.lastIndexOf("/")).replace("/", "");
        if (!picUrl.endsWith(".jpg") && !picUrl.endsWith(".jpeg") && !picUrl.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        String appDir = OperateSdk2.getOptions().getMainDir() + File.separator + "pictures";
        File file = new File(appDir, fileName);
        // The cached copy written by saveBitmapToCache acts as a gate: if it is absent, or
        // write-storage permission is not granted, the save fails without touching the gallery.
        if (!file.exists() || !AppCheck.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            callback.onResult(Result.FAILED);
            return;
        }

        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // Inserts an empty row into external images and writes into its Uri; the bitmap passed
            // in, not the cached file, is what gets stored, always as PNG at quality 100.
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            OutputStream os = context.getContentResolver().openOutputStream(uri, "rw");
            boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            // Success depends on compress returning true; any exception from insert, opening or
            // writing reports FAILED instead.
            callback.onResult(saved ? Result.SUCCESS : Result.FAILED);
        } catch (Exception e) {
            callback.onResult(Result.FAILED);
            e.printStackTrace();
        }
    }

    static void fetchShareInfo(ResponseCallback<ShareInfo> callback) {
        // Body parameters are the core's saved pairs with the current user's state put into that
        // map, replacing any existing state entry.
        Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);

        // Runs asynchronously; the response is requested as ShareInfo, which implements
        // ResponseParser.
        ApiRequest.post()
                .setUrl(SHARE_URL).addBodyParams(params)
                .executeAsyncTyped(ShareInfo.class, callback);
    }

    static void saveBitmapToCache(String url, Bitmap bitmap) {
        // Uses the same name rule as saveImageToGallery, so both look at the same file for a given
        // URL.
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        String appDir = OperateSdk2.getOptions().getMainDir() + File.separator + "pictures";
        // If the directory cannot be made, nothing is written and no error surfaces.
        if (!FileUtils.makeDirs(appDir)) {
            return;
        }
        File file = new File(appDir, fileName);
        try {
            // An existing file with that name is kept, so a later bitmap for the same URL does not
            // overwrite it.
            if (file.exists()) {
                return;
            }
            FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception ignores) {
        }
    }

    /**
     * Response model carried between screens as a Serializable; its channel lists start empty, so
     * they are not null even when parse finds no matching section.
     */
    static class ShareInfo implements ResponseParser, Serializable {
        ArrayList<ShareChannel> detailPlatformChannels = new ArrayList<>();
        ArrayList<ShareChannel> detailOtherChannels = new ArrayList<>();

        ArrayList<ShareChannel> picPlatformChannels = new ArrayList<>();
        ArrayList<ShareChannel> picOtherChannels = new ArrayList<>();

        // The url of the share picture
        String picUrl;

        String config;
        // Texts from the "share" section of the response
        String title;
        String notGameboxMsg;
        String notQqMsg;
        String notQqSpaceMsg;
        String notWeixinMsg;
        String saveSuccessMsg;
        String saveFailMsg;
        String shareSuccessMsg;

        /**
         * Skips null objects, so a channel key missing from the response adds nothing and the
         * remaining channels keep their relative order.
         */
        private void addChannel(ArrayList<ShareChannel> channels, JSONObject object) {
            if (object != null) {
                ShareChannel channel = new ShareChannel();
                channel.parse7(object);

                channels.add(channel);
            }
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JsonChecker().requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // A null body leaves every list empty and every text null.
            if (null == json) {
                return;
            }

            JSONObject details = json.optJSONObject("detail");
            if (details != null) {
                JSONObject dt1 = details.optJSONObject("4399");
                // The add order fixes list order: feed, group, pm, then make, qq, qzone, wxhy,
                // wxpyq for the other channels.
                if (dt1 != null) {
                    addChannel(detailPlatformChannels, dt1.optJSONObject("feed"));
                    addChannel(detailPlatformChannels, dt1.optJSONObject("group"));
                    addChannel(detailPlatformChannels, dt1.optJSONObject("pm"));

                }
                JSONObject dt2 = details.optJSONObject("other");
                if (dt2 != null) {
                    addChannel(detailOtherChannels, dt2.optJSONObject("make"));
                    addChannel(detailOtherChannels, dt2.optJSONObject("qq"));
                    addChannel(detailOtherChannels, dt2.optJSONObject("qzone"));
                    addChannel(detailOtherChannels, dt2.optJSONObject("wxhy"));
                    addChannel(detailOtherChannels, dt2.optJSONObject("wxpyq"));
                }
            }
            JSONObject pics = json.optJSONObject("pic");
            if (pics != null) {
                JSONObject dt1 = pics.optJSONObject("4399");
                if (dt1 != null) {
                    addChannel(picPlatformChannels, dt1.optJSONObject("feed"));
                    addChannel(picPlatformChannels, dt1.optJSONObject("group"));
                    addChannel(picPlatformChannels, dt1.optJSONObject("pm"));

                }
                JSONObject dt2 = pics.optJSONObject("other");
                if (dt2 != null) {
                    // The pic section differs from detail only in offering save where detail
                    // offers make.
                    addChannel(picOtherChannels, dt2.optJSONObject("save"));
                    addChannel(picOtherChannels, dt2.optJSONObject("qq"));
                    addChannel(picOtherChannels, dt2.optJSONObject("qzone"));
                    addChannel(picOtherChannels, dt2.optJSONObject("wxhy"));
                    addChannel(picOtherChannels, dt2.optJSONObject("wxpyq"));
                }
                // picUrl is set only when a pic section exists; optString yields an empty string
                // if url is missing, while null remains when the section is absent.
                picUrl = pics.optString("url");
            }

            JSONObject misc = json.optJSONObject("share");
            // Texts stay null when the share section is absent; otherwise missing keys become
            // empty strings.
            if (null != misc) {
                title = misc.optString("title");
                notGameboxMsg = misc.optString("not_gamebox");
                notQqMsg = misc.optString("not_qq");
                notQqSpaceMsg = misc.optString("not_qq_space");
                notWeixinMsg = misc.optString("not_weixin");
                saveSuccessMsg = misc.optString("save_success");
                saveFailMsg = misc.optString("save_fail");
                shareSuccessMsg = misc.optString("share_success");
            }

            config = json.optString("config");
        }
    }

    static class ShareChannel implements Serializable {
        /**
         * Drawable id for the icon; stays 0 when func is not one of the known names, though name
         * and func are still kept.
         */
        int iconRes;
        String name, func;

        void parse7(JSONObject object) {
            name = object.optString("name");
            func = object.optString("func");

            final String pic;
            // func comes from optString, so it is never null and the switch cannot throw; a
            // missing func is an empty string and falls to default.
            switch (func) {
                case "feed":
                    pic = "m4399_ope_share_feed_icon";
                    break;
                case "make":
                    pic = "m4399_ope_share_generate_icon";
                    break;
                case "group":
                    pic = "m4399_ope_share_group_icon";
                    break;
                case "qq":
                    pic = "m4399_ope_share_qq_icon";
                    break;
                case "qzone":
                    pic = "m4399_ope_share_qzone_icon";
                    break;
                case "pm":
                    pic = "m4399_ope_share_pm_icon";
                    break;
                case "save":
                    pic = "m4399_ope_share_save_icon";
                    break;
                case "wxhy":
                    pic = "m4399_ope_share_wechat_icon";
                    break;
                case "wxpyq":
                    pic = "m4399_ope_share_wzone_icon";
                    break;
                default:
                    return;
            }
            iconRes = ResourceHelper2.getDrawableId(pic);
        }
    }
}
