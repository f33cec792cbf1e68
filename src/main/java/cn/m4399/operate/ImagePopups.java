/*
 * Fetches the post-login image popups and loads their images before anything is shown. prepare
 * empties the shared static list, posts the saved pair plus the user's state, and on a successful,
 * non-empty reply adds every popup, first downloading each gif to a local file or loading any
 * other image into the bitmap cache. showNext opens a dialog only when that list has entries and
 * the activity is alive. Nothing shows unless a prepare reply has arrived before showNext is
 * called.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * The image popups shown after login. prepare fetches the list and caches each image, a png as a
 * bitmap keyed by its url and a gif as a file; showNext opens ImagePopupDialog, which shows them
 * in order.
 */
class ImagePopups {
    private static final String URL_POPUPS = "https://m.sdk-api.example/openapiv2/popup-image.html";

    static final List<Popup> popups = new ArrayList<>();
    static final BitmapLoader imageCache = new BitmapLoader();

    static void prepare() {
        // The list is cleared before the request goes out, so a repeated prepare does not add to
        // the last list, and showNext shows nothing until the new reply lands.
        popups.clear();
        Map<String, String> data = SdkCore.getInstance().getSavedPair();
        data.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post()
                .setUrl(URL_POPUPS).addBodyParams(data)
                .executeAsyncTyped(PopupList.class, new ResponseCallback<PopupList>() {
                    @Override
                    public void onResult(Result<PopupList> result) {
                        // A failed or empty reply leaves the list empty, and showNext then returns
                        // at once.
                        if (!result.isSuccess() || result.getData().items.isEmpty()) {
                            return;
                        }
                        for (Popup popup : result.getData().items) {
                            // The test is case-sensitive, so an image url ending in ".GIF" takes
                            // the bitmap branch.
                            if (popup.image.endsWith("gif")) {
                                // For popup id 12 this is the main dir followed by "popup_12.gif".
                                String file = OperateSdk2.getOptions().getMainDir() + File.separator
                                        + "popup_" + popup.id + ".gif";
                                imageCache.downloadAndSave(file, popup.image);
                                // A gif popup's image now holds the local path rather than the
                                // url, while other popups keep their url.
                                popup.image = file;
                            } else {
                                imageCache.loadBitmap(popup.image);
                            }
                            popups.add(popup);
                        }
                    }
                });
    }

    /**
     * Called at the end of the post-login popup chain: shows the prepared popups, if any.
     */
    static void showNext(Activity activity) {
        // Returns with no popups prepared or with a finishing or destroyed activity, where a
        // dialog cannot be shown.
        if (popups.isEmpty() || !AppCheck.isActivityAlive(activity)) {
            return;
        }
        new ImagePopupDialog(activity, "", 0, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.getLayoutId("m4399_ope_special_shaped_dialog"))
                .setTheme(ResourceIds.getStyleId("m4399.Theme.Dialog.Base"))).show();
    }

    static class Popup {
        String id;
        JSONObject action;
        String image;
    }

    static class PopupList implements ResponseParser {
        final List<Popup> items = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Needs both code 200 and a non-null result, so a 200 reply whose result is null
            // counts as a failure.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("list");
            // A missing list gives zero items, and the callback then treats the reply as having
            // nothing to show.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                Popup popup = new Popup();
                popup.id = item.optString("id");
                popup.action = item.optJSONObject("action");
                // optString gives "" for a missing image, so image is never null and the endsWith
                // test cannot throw on it.
                popup.image = item.optString("image");
                items.add(popup);
            }
        }
    }
}
