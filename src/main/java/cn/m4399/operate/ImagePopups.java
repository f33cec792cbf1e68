package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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
 * bitmap keyed by its url and a gif as a file; ImagePopupDialog shows them in order once the
 * first one is ready.
 */
class ImagePopups {
    private static final String URL_POPUPS = "https://m.sdk-api.example/openapiv2/popup-image.html";
    private static final int READY_CHECKS = 20;
    private static final long READY_INTERVAL = 300;

    static final List<Popup> popups = new ArrayList<>();
    static final BitmapLoader imageCache = new BitmapLoader();

    static void prepare() {
        Map<String, String> data = SdkCore.getInstance().getSavedPair();
        data.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post()
                .setUrl(URL_POPUPS).addBodyParams(data)
                .executeAsyncTyped(PopupList.class, new ResponseCallback<PopupList>() {
                    @Override
                    public void onResult(Result<PopupList> result) {
                        if (!result.isSuccess() || result.getData().items.isEmpty()) {
                            return;
                        }
                        popups.clear();
                        for (Popup popup : result.getData().items) {
                            if (popup.image.endsWith("gif")) {
                                String file = OperateSdk2.getOptions().getMainDir() + File.separator
                                        + "popup_" + popup.id + ".gif";
                                imageCache.downloadAndSave(file, popup.image);
                                popup.image = file;
                            } else {
                                imageCache.loadBitmap(popup.image);
                            }
                            popups.add(popup);
                        }
                        showWhenReady(READY_CHECKS);
                    }
                });
    }

    /**
     * Images load in the background, so the first one is checked every 300 ms, for 6 s at most.
     */
    private static void showWhenReady(final int checks) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkCore.getInstance().getActivity();
                if (popups.isEmpty() || !AppCheck.isActivityAlive(activity)) {
                    return;
                }
                String image = popups.get(0).image;
                boolean ready = image.endsWith("gif") ? new File(image).length() > 0
                        : imageCache.getCachedBitmap(image) != null;
                if (ready) {
                    new ImagePopupDialog(activity, "", 0, new BaseDialog.DialogBuilder()
                            .setContentLayout(ResourceIds.getLayoutId("m4399_ope_special_shaped_dialog"))
                            .setTheme(ResourceIds.getStyleId("m4399.Theme.Dialog.Base"))).show();
                } else if (checks > 1) {
                    showWhenReady(checks - 1);
                }
            }
        }, READY_INTERVAL);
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
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                Popup popup = new Popup();
                popup.id = item.optString("id");
                popup.action = item.optJSONObject("action");
                popup.image = item.optString("image");
                items.add(popup);
            }
        }
    }
}
