/*
 * Fetches a new coupon offer for the current user from the server, shows it in a dialog, and then
 * passes control on to the next image popup. requestCoupons builds the POST body from the saved
 * parameter pair, the user state, the game key, the last pop time and, while still valid, the
 * stored "connects" object. The response goes through CouponInfo, which also saves any "connects"
 * object it sees. Both the pop time and "connects" are kept under keys suffixed with the user's
 * uid, so each user has separate values. CouponDialog draws the coupon by its type and icon type,
 * and reports each button press with a small JSON payload.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponHelper {
    private static final String COUPON_URL = "https://m.api.example/openapiv2/gbcoupon-getNew.html";

    /**
     * Asynchronous; nothing is returned to the caller, and every outcome ends in
     * ImagePopups.showNext, either straight away on failure or when the dialog is dismissed.
     */
    public static void requestCoupons() {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("game_key", OperateSdk4.getInstance().getAccountCallback().getGameKey());
        params.put("type", String.valueOf(1));
        // The previous pop time in epoch seconds, or "" if no coupon has been shown for this uid
        // yet.
        params.put("last_time", PreferenceHelper.readString(getPopTimeKey(), ""));
        // isExpired clears the stored value when it returns true, so "connects" is only sent while
        // its cmd.expire lies in the future.
        if (!isExpired()) {
            params.put("connects", PreferenceHelper.readString(getConnectsKey(), ""));
        }

        ApiRequest.post()
                .setUrl(COUPON_URL)
                .addBodyParams(params)
                .executeAsyncTyped(CouponInfo.class, new ResponseCallback<CouponInfo>() {
                    @Override
                    public void onResult(Result<CouponInfo> result) {
                        // On failure no dialog is shown, but the popup chain still moves on so
                        // later popups are not held back.
                        if (result.isSuccess()) {
                            // Save the pop time.
                            PreferenceHelper.writeString(getPopTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));

                            CouponDialog dialog = new CouponDialog(SdkCore.getInstance().getActivity(), result.getData());
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ImagePopups.showNext(SdkCore.getInstance().getActivity());
                                }
                            });
                            dialog.show();
                        } else {
                            ImagePopups.showNext(SdkCore.getInstance().getActivity());
                        }
                    }
                });
    }

    /**
     * Keyed per uid so that switching accounts does not reuse another user's "connects" data.
     */
    private static String getConnectsKey() {
        return "key_coupon_connects_" + SdkCore.getInstance().getUser().uid;
    }

    /**
     * Returns false only when the stored JSON has a "cmd" object whose "expire" is missing, empty
     * or later than now. An empty value, a parse error, a non-numeric expire or a past expire all
     * fall through to the reset and return true.
     */
    private static boolean isExpired() {
        String connects = PreferenceHelper.readString(getConnectsKey(), "");

        if (!TextUtils.isEmpty(connects)) {
            try {
                JSONObject jsConnects = new JSONObject(connects);
                JSONObject jsCmd = jsConnects.optJSONObject("cmd");

                if (jsCmd == null) {
                    return false;
                }

                String sExpire = jsCmd.optString("expire");

                if (TextUtils.isEmpty(sExpire)) {
                    return false;
                }

                long expire = Long.parseLong(sExpire);

                // Example: expire "500" gives false at now = 499, but true at now = 500, and the
                // stored value is then wiped.
                if (System.currentTimeMillis() / 1000 < expire) {
                    return false;
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Clearing here means requestCoupons would read "" even without its own guard.
        PreferenceHelper.writeString(getConnectsKey(), "");

        return true;
    }

    private static String getPopTimeKey() {
        return "key_coupon_pop_time_" + SdkCore.getInstance().getUser().uid;
    }

    /**
     * Response model filled from the server packet. Fields that are missing come back as 0 or ""
     * from optInt and optString, while the button fields stay null when "config" or a button
     * object is absent.
     */
    public static class CouponInfo implements ResponseParser {
        int id;
        String name;
        String desc;
        int type;
        int quota;
        JSONObject config;
        String title;
        JSONObject cancelButton;
        JSONObject okButton;
        JSONObject closeButton;
        String cancelName;
        String cancelFunc;
        String cancelUrl;
        String okName;
        String okFunc;
        String okUrl;
        int iconType;
        String iconTitle;

        @Override
        public boolean isSuccess(int code, JSONObject packet) {
            JSONObject jsConnects = packet.optJSONObject("connects");
            if (jsConnects != null) {
                // Save
                PreferenceHelper.writeString(getConnectsKey(), String.valueOf(jsConnects));
            }

            return packet.optInt("code") == 200 && !packet.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            id = data.optInt("id");
            quota = data.optInt("quota");
            type = data.optInt("type");
            name = data.optString("name");
            desc = data.optString("desc");

            // Without a config, title and all the button fields stay null, and the dialog then
            // shows no buttons and no close icon.
            config = data.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");

                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }

                // Only its presence matters: initData shows the close icon only when this is
                // non-null.
                closeButton = config.optJSONObject("btn_x");
            }

            iconType = data.optInt("icon_type");
            iconTitle = data.optString("icon_title");
        }
    }

    /**
     * Dialog for one CouponInfo. It keeps the owner activity so that game box launches can start
     * from it.
     */
    private static class CouponDialog extends BaseDialog {
        private final CouponInfo coupon;
        /**
         * Event payload with coupon_id, coupon_type and uid, built in initData. handleAction adds
         * a "goto" field to it before reporting.
         */
        private String couponJson;

        private CouponDialog(Activity context, CouponInfo coupon) {
            super(context, new BaseDialog.DialogBuilder()
                    .setWidth(ResourceHelper2.getDimen("m4399_operate_vip_new_dialog_width"))
                    .setTheme(ResourceHelper2.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .setContentLayout(ResourceHelper2.getLayoutId("m4399_ope_coupon_new_dialog")));
            this.coupon = coupon;
            setOwnerActivity(context);
        }

        /**
         * Dispatches on the server-supplied func string of the pressed button. Each known action
         * reports one click event with couponJson: 36 for the box coupon, 39 for close_get, 37 for
         * a box activity and 38 for close.
         */
        private void handleAction(String action, String url) {
            int eventId = 0;
            switch (action) {
                case "jump-to-post-coupon":
                    try {
                        JSONObject json = new JSONObject(couponJson);
                        // Marks that the user left for the game box. The updated couponJson
                        // persists, so later reports also carry it.
                        json.put("goto", "box");
                        couponJson = String.valueOf(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new GameBoxLauncher()
                            .withCoupon(String.valueOf(coupon.id))
                            .withTraceBuilder(new EventKeyBuilder()
                                    .addPart(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_coupon_new_dialog_from")))
                                    .addPart(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                            .launchOnUiThread(getOwnerActivity());
                    // Jump to box exchange coupon.
                    eventId = 36;
                    break;

                case "close_get":
                    try {
                        JSONObject json = new JSONObject(couponJson);
                        // "sdk" marks that the coupon was taken inside the SDK. This path shows a
                        // success toast and closes the dialog.
                        json.put("goto", "sdk");
                        couponJson = String.valueOf(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppNavigator.showToast(ResourceHelper2.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    eventId = 39;
                    break;
                case "jump-to-game-box-activies":
                    new GameBoxLauncher()
                            .withGameDetail(ResourceHelper2.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .withActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", "")), url)
                            .launchOnUiThread(getOwnerActivity());
                    // Jump to activity in box.
                    eventId = 37;
                    break;
                case "close":
                    dismiss();
                    // Close coupon dialog.
                    eventId = 38;
                    break;
                // An unknown or empty func does nothing and reports no event.
                default:
                    return;
            }
            ClickEventReporter.reportEvent(eventId, couponJson);
        }

        @Override
        protected void onInitView() {
            // The get button and the box button both use the ok func and url. initData decides by
            // coupon type which of them is visible.
            setOnClick(ResourceHelper2.getId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get coupon.
                    handleAction(coupon.okFunc, coupon.okUrl);
                }
            });

            setOnClick(ResourceHelper2.getId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel getting coupon.
                    handleAction(coupon.cancelFunc, coupon.cancelUrl);
                }
            });

            setOnClick(ResourceHelper2.getId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jump to box.
                    handleAction(coupon.okFunc, coupon.okUrl);
                }
            });

            setOnClick(ResourceHelper2.getId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The X icon bypasses handleAction, so its event 38 is reported without a
                    // "goto" field.
                    dismiss();
                    ClickEventReporter.reportEvent(38, couponJson);
                }
            });
        }

        @Override
        protected void initData() {
            ClickEventReporter.reportClick(161);

            MaxHeightScrollView scrollView = findViewById(ResourceHelper2.getId("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResourceHelper2.getDimen("m4399_operate_dialog_max_height"));

            setText3(ResourceHelper2.getId("m4399_ope_id_tv_coupon_dialog_title"), coupon.title);
            // The name may contain HTML markup, which is rendered through Html.fromHtml.
            setText3(ResourceHelper2.getId("m4399_ope_id_tv_coupon_name"), Html.fromHtml(coupon.name));
            setText3(ResourceHelper2.getId("m4399_ope_id_tv_coupon_desc"), coupon.desc);
            setText3(ResourceHelper2.getId("m4399_ope_id_tv_coupon_quota"), String.valueOf(coupon.quota));

            // Types 1 and 2 show a single get button, type 3 shows the cancel and box buttons.
            switch (coupon.type) {
                case 1:
                case 2:
                    // A missing btn_ok leaves the get button in its layout default state.
                    if (coupon.okButton != null) {
                        setVisible(ResourceHelper2.getId("m4399_ope_id_btn_coupon_get"), true);
                        setText3(ResourceHelper2.getId("m4399_ope_id_btn_coupon_get"), coupon.okName);
                    }
                    break;
                case 3:
                    Button btnCancel = findViewById(ResourceHelper2.getId("m4399_ope_id_btn_coupon_cancel"));
                    Button btnOk = findViewById(ResourceHelper2.getId("m4399_ope_id_btn_coupon_box"));

                    if (coupon.cancelButton != null) {
                        setVisible(ResourceHelper2.getId("m4399_ope_id_rl_coupon_btn_parent"), true);

                        btnCancel.setText(coupon.cancelName);
                        // Only cancel is present, so ok is hidden and cancel is centred at 160x37
                        // dp with 16sp text. The ok branch below mirrors this. When both are
                        // present, both keep their layout positions.
                        if (coupon.okButton == null) {
                            btnOk.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(ResourceHelper2.dp(160), ResourceHelper2.dp(37));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            btnCancel.setLayoutParams(layoutParams);
                            btnCancel.setTextSize(16);
                        }
                    }

                    if (coupon.okButton != null) {
                        setVisible(ResourceHelper2.getId("m4399_ope_id_rl_coupon_btn_parent"), true);

                        btnOk.setText(coupon.okName);
                        if (coupon.cancelButton == null) {
                            btnCancel.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(ResourceHelper2.dp(160), ResourceHelper2.dp(37));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            btnOk.setLayoutParams(layoutParams);
                            btnOk.setTextSize(16);
                        }
                    }

                    View quotaBackground = findViewById(ResourceHelper2.getId("m4399_ope_id_ll_coupon_quota_bg"));
                    // View.setBackground exists only from API 16, so older devices keep the
                    // layout's default background.
                    if (DeviceInfo.sdkInt >= 16) {
                        quotaBackground.setBackground(ContextCompat.getDrawable(getContext(), ResourceHelper2.getDrawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                    }
                    TextView iconYuan = findViewById(ResourceHelper2.getId("m4399_ope_id_tv_coupon_yuan"));
                    TextView iconQuota = findViewById(ResourceHelper2.getId("m4399_ope_id_tv_coupon_quota"));
                    iconQuota.setTextColor(getContext().getResources().getColor(ResourceHelper2.getColorId("m4399_ope_color_ffffff")));
                    iconYuan.setTextColor(getContext().getResources().getColor(ResourceHelper2.getColorId("m4399_ope_color_ffffff")));
                    break;
                default:
                    break;
            }

            TextView icon = findViewById(ResourceHelper2.getId("m4399_ope_new_coupon_icon"));

            switch (coupon.iconType) {
                // 0 hides the badge. 1 uses the exclusive drawable, and any other value uses the
                // vip drawable.
                case 0:
                    icon.setVisibility(View.GONE);
                    break;

                default:
                    icon.setText(coupon.iconTitle);

                    icon.setBackgroundResource(coupon.iconType == 1 ?
                            ResourceHelper2.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive") :
                            ResourceHelper2.getDrawableId("m4399_ope_coupon_shape_icon_available_vip"));
                    break;
            }

            setVisible(ResourceHelper2.getId("m4399_ope_id_iv_coupon_close"), coupon.closeButton != null);

            try {
                // If building the JSON fails, couponJson stays unset for the later click reports.
                JSONStringer json = new JSONStringer().object();
                json.key("coupon_id").value(coupon.id);
                json.key("coupon_type").value(coupon.type);
                json.key("uid").value(SdkCore.getInstance().getUser().uid);
                json.endObject();
                couponJson = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
