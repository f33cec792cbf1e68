/*
 * Shows the quit-game dialog. show5 blocks re-entry with a static flag. fetchAndShow posts the
 * saved pair map and user state to the exit-index endpoint once, caches the parsed QuitConfig, and
 * passes it to showDialog. showDialog builds the dialog either from the config or, when the config
 * is null, from default string resources. It picks an empty or full layout and fills the full one
 * with one clickable row per list entry through addItems. The caller's callback gets true when the
 * user quits and false when they stay or close the empty dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

class QuitDialog {
    // Per item type: icon drawable, background shape, click event id
    private static final int[][] quitItems = new int[][]{
            {ResourceHelper2.getResId("m4399_ope_quit_dialog_item_forum")
                    , ResourceHelper2.getResId("m4399_ope_shape_quit_dialog_item_forum")
                    , 30},
            {ResourceHelper2.getResId("m4399_ope_quit_dialog_item_gift")
                    , ResourceHelper2.getResId("m4399_ope_shape_quit_dialog_item_gift")
                    , 32},
            {ResourceHelper2.getResId("m4399_ope_quit_dialog_item_coupon")
                    , ResourceHelper2.getResId("m4399_ope_shape_quit_dialog_item_coupon")
                    , 120},
            {ResourceHelper2.getResId("m4399_ope_quit_dialog_item_strategy")
                    , ResourceHelper2.getResId("m4399_ope_shape_quit_dialog_item_strategy")
                    , 31},
            {ResourceHelper2.getResId("m4399_ope_quit_dialog_item_activitys")
                    , ResourceHelper2.getResId("m4399_ope_shape_quit_dialog_item_activitys")
                    , 121},
    };
    private static final String exitIndexUrl = "https://api.example/openapiv2/exit-index.html";
    /**
     * Set by show5 and cleared only in the dialog's dismiss override. While it is set, for example
     * during the fetch or while the dialog is up, show5 returns without calling the callback.
     */
    private static boolean showing = false;
    /**
     * Holds the fetched config, so later calls show it without a request. If the fetch produced
     * null, the cache stays null and the next call fetches again.
     */
    private static QuitConfig cachedConfig;

    static void show5(Activity activity, final OperateSdk4.BoolCallback callback) {
        if (showing) {
            return;
        }
        showing = true;

        new QuitDialog().fetchAndShow(activity, callback);
    }

    /**
     * Adds one inflated row per list entry, setting its title, description, icon, background and
     * click action from the entry and its quitItems row.
     */
    private void addItems(Activity activity, LinearLayout container, QuitConfig config) {
        for (int i = 0; i < config.list.length(); i++) {
            View item = OperateSdk2.inflateLayout(ResourceHelper2.getLayoutId("m4399_ope_quit_item"));
            final JSONObject data = config.list.optJSONObject(i);
            // A non-object entry ends the whole loop, so any entries after it are not added.
            if (null == data) {
                return;
            }

            // Server types start at 1, so type 1 selects the first quitItems row and type 5 the
            // last.
            final int type = data.optInt("type") - 1;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click first reports the row's event id, then parses the same JSON entry
                    // into an ActionInfo and launches it.
                    ClickEventReporter.reportClick(quitItems[type][2]);
                    ActionLauncher.ActionInfo actionInfo = new ActionLauncher.ActionInfo();
                    actionInfo.parse(data);
                    ActionLauncher.launch(activity, actionInfo);
                }
            });
            container.addView(item);
            ((TextView) item.findViewById(ResourceHelper2.getViewId("m4399_ope_id_tv_quit_ic"))).
                    setText(data.optString("title"));
            ((TextView) item.findViewById(ResourceHelper2.getViewId("m4399_ope_id_tv_quit_content"))).
                    setText(data.optString("desc"));

            ((ImageView) item.findViewById(ResourceHelper2.getViewId("m4399_ope_quit_item_iv")))
                    .setImageDrawable(ResourceHelper2.getDrawable(quitItems[type][0]));

            RelativeLayout v = item.findViewById(ResourceHelper2.getViewId("m4399_ope_quit_dialog_rl_bg"));
            v.setBackgroundResource(quitItems[type][1]);

            // Only the first row added gets a zero top margin, so the list starts flush with the
            // container while later rows keep their layout margin.
            if (container.getChildCount() == 1) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.topMargin = 0;
                v.setLayoutParams(lp);
            }
        }
    }

    private void showDialog(
            final Activity activity, final OperateSdk4.BoolCallback callback, final QuitConfig config) {
        // The empty layout is used when there is no config, when the server flag says empty, or
        // when the list is missing or has no entries. Because a missing "isEmpty" key parses as 1,
        // a reply with items but no flag still shows the empty layout.
        final boolean isEmpty = (null == config || config.isEmpty) || null == config.list
                || config.list.length() == 0;
        // Button labels come from the "name" of the config's left and right buttons. With no
        // config they fall back to the default quit and stay string resources.
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setWidth(ResourceHelper2.getDimensionPx("m4399_dialog_width_304"))
                .setNegativeButton(
                        config == null ? ResourceHelper2
                                .getString(ResourceHelper2.getStringId("m4399_ope_quit_game"))
                                : config.leftButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Quit order: report the click, stop recording on API 21 and up,
                                // destroy the anti-cheat, then dismiss. The callback runs 600 ms
                                // later on the main looper.
                                ClickEventReporter.reportClick(118);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    VideoRecordHelper.stopRecording();
                                }
                                SdkCore.getInstance().getAntiCheat().destroy();
                                dialog.dismiss();

                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(true);
                                        // The process is exited only when the left button's func
                                        // is "kill_process". Otherwise the true result alone tells
                                        // the caller the user chose to quit.
                                        if (null != config && "kill_process".equals(
                                                config.leftButton.optString("func"))) {
                                            AppUtils.exitApp(activity);
                                        }
                                    }
                                }, 600);
                            }
                        }).setPositiveButton(config == null
                        ? ResourceHelper2.getString(ResourceHelper2
                        .getStringId("m4399_ope_quit_stay_at_game"))
                        : config.rightButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Staying reports the click, dismisses the dialog and returns
                                // false. If the right button's func is "4399game", it then
                                // launches the action parsed from that button.
                                ClickEventReporter.reportClick(119);

                                dialog.dismiss();
                                callback.onResult(false);

                                if (null != config && "4399game".equals(
                                        config.rightButton.optString("func"))) {
                                    ActionLauncher.ActionInfo actionInfo = new ActionLauncher.ActionInfo();
                                    actionInfo.parse(config.rightButton);
                                    ActionLauncher.launch(activity, actionInfo);
                                }
                            }
                        }).setTheme(ResourceHelper2
                        .getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .setCancelable2(true)
                .setContentLayout(ResourceHelper2.getLayoutId(isEmpty ? "m4399_ope_quit_dialog_empty"
                        : "m4399_ope_quit_dialog"));

        // The dismiss override is what clears the showing flag, so show5 can open the dialog again
        // afterwards.
        new ActionDialog(activity, builder) {
            @Override
            public void dismiss() {
                super.dismiss();
                showing = false;
            }

            @Override
            protected void initData() {
                // The title is set only from a config, rendered through Html.fromHtml so the
                // server's markup shows. The empty variant uses emptyTitle.
                if (null != config) {
                    setText3(ResourceHelper2.getViewId("m4399_ope_quit_dialog_title"),
                            Html.fromHtml(isEmpty ? config.emptyTitle : config.title));
                }

                // The empty layout has only a close button, which reports, dismisses and returns
                // false. The early return skips the rounding and rows, which belong to the full
                // layout.
                if (isEmpty) {
                    setOnClick(ResourceHelper2.getViewId("m4399_ope_quit_dialog_iv_close"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClickEventReporter.reportClick(124);
                                    dismiss();
                                    callback.onResult(false);
                                }
                            });
                    return;
                }

                RelativeLayout rl = (RelativeLayout) findViewById(
                        ResourceHelper2.getViewId("m4399_ope_quit_dialog_title_bg"));

                // On API 21 and up, the title background is clipped to a rectangle with 10 dp
                // rounded corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rl.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                                    ResourceHelper2.dp(10));
                        }
                    });
                    rl.setClipToOutline(true);
                }

                LinearLayout linearLayout = findViewById(ResourceHelper2.getViewId("m4399_ope_id_ll_quit"));

                // This point is reached only when isEmpty is false, which guarantees a non-null
                // config with a non-empty list.
                addItems(activity, linearLayout, config);
            }
        }.show();
    }

    private void fetchAndShow(final Activity activity, final OperateSdk4.BoolCallback callback) {
        if (null != cachedConfig) {
            showDialog(activity, callback, cachedConfig);
            return;
        }

        // The request body is the saved pair map with the current user's state added under
        // "state".
        Map<String, String> map = SdkCore.getInstance().getSavedPair();
        UserModel userModel = SdkCore.getInstance().getUser();
        map.put("state", userModel.state);

        ApiRequest.post().setUrl(exitIndexUrl)
                .addBodyParams(map)
                .executeAsyncTyped(QuitConfig.class, new ResponseCallback<QuitConfig>() {
                    @Override
                    public void onResult(Result<QuitConfig> result) {
                        // Whatever getData returns is cached and shown, and showDialog also copes
                        // with a null config.
                        cachedConfig = result.getData();
                        showDialog(activity, callback, result.getData());
                    }
                });
    }

    /**
     * Exit-index reply: the dialog titles, the empty flag, the item list, and the two button
     * objects whose "name" and "func" drive the buttons.
     */
    private static class QuitConfig implements ResponseParser {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int rawCode, JSONObject json) {
            // Accepts a reply whose "code" is 200, as a number or the string "200", and whose
            // "result" is present and non-empty.
            return new JsonChecker()
                    .requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            emptyTitle = result.optString("empty_title");
            // isEmpty is true when the key is 1 or absent, and false for any other integer.
            isEmpty = result.optInt("isEmpty", 1) == 1;
            list = result.optJSONArray("list");
            leftButton = result.optJSONObject("left_button");
            rightButton = result.optJSONObject("right_button");
        }
    }
}
