/*
 * Fetches VIP coupon offers from the server and shows them in a dialog, falling back to
 * CouponHelper.requestCoupons when the request fails or the dialog closes. showCoupons posts the
 * saved session pair plus user state, game key and the connects value stored from the last
 * response. CouponData both saves the new connects value and decides success, then parses the
 * coupon list and button config. CouponDialog builds one pager page per coupon, tracks the
 * selected page, wires the buttons to handleAction and reports an event per action with a JSON
 * payload that carries the chosen coupon id.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CouponHelper;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCouponHelper {

    private static final String COUPON_URL = "https://api.example/openapiv2/gbcoupon-vipNew.html";

    /**
     * 请求并展示优惠券弹框
     */
    public static void showCoupons() {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("game_key", OperateSdk4.getInstance().getAccountCallback().getGameKey());
        // connects is the value saved by isSuccess from the previous response under a per-uid key,
        // or an empty string on the first request.
        params.put("connects", PreferenceHelper.readString(getConnectsKey(), ""));

        ApiRequest.post()
                .setUrl(COUPON_URL)
                .addBodyParams(params)
                .executeAsyncTyped(CouponData.class, new ResponseCallback<CouponData>() {
                    @Override
                    public void onResult(Result<CouponData> result) {
                        if (result.isSuccess()) {
                            // 展示优惠券活动弹框
                            new CouponDialog(SdkCore.getInstance().getActivity(), result.getData()).show();
                        } else {
                            // Any failure, including a missing result, falls back to the regular
                            // coupon request instead of showing this dialog.
                            CouponHelper.requestCoupons();
                        }
                    }
                });
    }

    /**
     * 获取保存 connects 的 key
     */
    private static String getConnectsKey() {
        // Keyed by uid so each account keeps its own connects value.
        return "key_vip_coupon_connects_" + SdkCore.getInstance().getUser().uid;
    }

    /**
     * 优惠券优惠数据
     */
    private static class CouponData implements ResponseParser {
        String title;
        JSONArray coupons;
        JSONObject config;

        // 取消按钮信息
        JSONObject cancelButton;
        String cancelName;
        String cancelFunc;
        String cancelUrl;

        // 同意按钮信息
        JSONObject okButton;
        String okName;
        String okFunc;
        String okUrl;

        // 关闭按钮信息
        JSONObject btnX;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // 保存 connects
            JSONObject connects = data.optJSONObject("connects");
            // connects is saved before the success check, so it is stored even when the response
            // is then treated as a failure.
            if (null != connects) {
                PreferenceHelper.writeString(getConnectsKey(), String.valueOf(connects));
            }

            // Success needs a code of 200 inside the data object as well as a non-null result; the
            // code argument itself is not consulted.
            return data.optInt("code") == 200 && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            coupons = result.optJSONArray("coupons");
            config = result.optJSONObject("config");
            // Without config, the title and both button groups stay null, so the dialog shows no
            // action buttons and hides the close icon.
            if (null != config) {
                title = config.optString("title");

                cancelButton = config.optJSONObject("btn_cancel");
                if (null != cancelButton) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                okButton = config.optJSONObject("btn_ok");
                if (null != okButton) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }

                btnX = config.optJSONObject("btn_x");
            }

        }
    }

    /**
     * 优惠券弹框
     */
    private static class CouponDialog extends BaseDialog {
        private CouponData couponData;
        private String payloadJson; // 埋点数据
        /**
         * Index of the pager page the user moved to; it stays 0 until the page changes, matching
         * the pager's first page, and picks the coupon whose id goes into the payload.
         */
        private int selectedIndex;

        private CouponDialog(Activity activity, CouponData data) {
            super(activity, new DialogBuilder()
                    .setContentLayout(ResourceIds.layout("m4399_ope_vip_coupon_new_dialog"))
                    .setWidth(ResourceIds.dimen("m4399_operate_vip_new_dialog_width"))
                    .setTheme(ResourceIds.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
            couponData = data;
            setOwnerActivity(activity);
        }

        @Override
        protected void onInitView() {
        }

        @Override
        public void dismiss() {
            // Every dismissal, whether from the close icon or a close action, also triggers the
            // regular coupon request.
            super.dismiss();
            // 请求优惠券
            CouponHelper.requestCoupons();
        }

        @Override
        protected void initData() {
            // 点击上报
            ClickEventReporter.reportClick(161);

            // 处理高度
            MaxHeightScrollView scrollView = findViewById(ResourceIds.id("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResourceIds.dimen("m4399_operate_dialog_max_height"));

            ViewPager mCouponPager = findViewById(ResourceIds.id("m4399_ope_vip_coupon_new_viewPager"));
            CouponPagerAdapter pagerAdapter = new CouponPagerAdapter();
            // Pages are added in the order of the coupons array, so a page index is also the array
            // index that handleAction later reads the coupon id from.
            final int couponCount = couponData.coupons.length();
            for (int i = 0; i < couponCount; i++) {
                pagerAdapter.addItem(new CouponPagerAdapter.CouponItem(couponData.coupons.optJSONObject(i)));
            }
            mCouponPager.setAdapter(pagerAdapter);
            // The selection listener is added with addOnPageChangeListener, so the indicator
            // attached below does not replace it.
            mCouponPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int i) {
                    selectedIndex = i;
                }
            });
            // Setting the offscreen limit to the coupon count keeps every page built, so none is
            // destroyed and re-inflated while swiping.
            mCouponPager.setOffscreenPageLimit(couponCount);

            UnderlinePageIndicator mLineIndicator = findViewById(ResourceIds.id("m4399_ope_vip_coupon_line_indicator"));
            // With a single coupon there is nothing to slide between, so the underline is hidden
            // and never attached.
            if (couponCount <= 1) {
                mLineIndicator.setVisibility(View.GONE);
            } else {
                mLineIndicator.setViewPager(mCouponPager);
            }

            // title
            setText3(ResourceIds.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(null != couponData.title ? couponData.title : ""));

            // 事件回调
            setOnClick(ResourceIds.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });
            setOnClick(ResourceIds.id("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(couponData.cancelFunc, couponData.cancelUrl);
                }
            });
            setOnClick(ResourceIds.id("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button in the two-button row runs the same ok action as the
                    // single get button.
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });
            setOnClick(ResourceIds.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Button data
            // 存在取消和同意都存在才显示取消和同意
            if (null != couponData.cancelButton && null != couponData.okButton) {
                setVisible(ResourceIds.id("m4399_ope_id_rl_coupon_btn_parent"), true);
                setText3(ResourceIds.id("m4399_ope_id_btn_coupon_cancel"), couponData.cancelName);
                setText3(ResourceIds.id("m4399_ope_id_btn_coupon_box"), couponData.okName);
            } else if (null != couponData.okButton) { // 只有同意时显示同意
                setVisible(ResourceIds.id("m4399_ope_id_btn_coupon_get"), true);
                setText3(ResourceIds.id("m4399_ope_id_btn_coupon_get"), couponData.okName);
            }
            // 关闭按钮
            if (null == couponData.btnX) {
                // The close icon is hidden unless the config includes btn_x; the contents of btn_x
                // are not read.
                setVisible(ResourceIds.id("m4399_ope_id_iv_coupon_close"), false);
            }

            // 埋点数据
            try {
                // The base payload holds vip_month 1 and the uid; actions that concern a coupon
                // add coupon_id and goto to it before reporting.
                JSONStringer sJson = new JSONStringer().object();
                sJson.key("vip_month").value(1L);
                sJson.key("uid").value(SdkCore.getInstance().getUser().uid);
                sJson.endObject();
                payloadJson = sJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 弹框点击处理
         *
         * @param func 点击动作
         * @param url  跳转URL
         */
        private void handleAction(final String func, final String url) {
            // Event codes: close 38, close_get 39, jump-to-post-coupon 36,
            // jump-to-game-box-activies 37; any other func returns before reporting.
            int buriedEvent = 0;

            switch (func) {
                case "close":
                    dismiss();
                    buriedEvent = 38;

                    break;
                case "close_get":
                    // 把当前选中券的id 写入埋点数据
                    try {
                        JSONObject sBoxJson = new JSONObject(payloadJson);
                        // The payload field is rewritten in place, so a later report from the same
                        // dialog still carries this coupon id and goto value.
                        sBoxJson.put("coupon_id", couponData.coupons.optJSONObject(selectedIndex).optString("id"));
                        sBoxJson.put("goto", "sdk");
                        payloadJson = String.valueOf(sBoxJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 弹框提示
                    AppNavigator.showToast(ResourceIds.string("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    buriedEvent = 39;

                    break;
                case "jump-to-post-coupon":
                    // 把当前选中券的id 写入埋点数据
                    try {
                        JSONObject sBoxJson = new JSONObject(payloadJson);
                        sBoxJson.put("coupon_id", couponData.coupons.optJSONObject(selectedIndex).optString("id"));
                        sBoxJson.put("goto", "box");
                        payloadJson = String.valueOf(sBoxJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unlike the close actions, this branch opens the launcher with the selected
                    // coupon id and leaves the dialog open.
                    new GameBoxLauncher()
                            .withCoupon(couponData.coupons.optJSONObject(selectedIndex).optString("id"))
                            .withTraceBuilder(new EventKeyBuilder()
                                    .addPart(ResourceIds.getString(ResourceIds.string("m4399_ope_coupon_new_dialog_from")))
                                    .addPart(ResourceIds.getString(ResourceIds.string("m4399_ope_coupon_new_jump_to_from")))
                            )
                            .launchOnUiThread(getOwnerActivity());
                    buriedEvent = 36;
                    break;
                case "jump-to-game-box-activies": //跳到游戏盒的活动详情页

                    new GameBoxLauncher()
                            .withGameDetail(ResourceIds.string("m4399_ope_coupon_new_dialog_from"))
                            .withActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", "")), url)
                            .launchOnUiThread(getOwnerActivity());
                    buriedEvent = 37;
                    break;
                default:
                    return;
            }
            // Reached only for the four known actions, with the payload as updated by that action.
            ClickEventReporter.reportEvent(buriedEvent, payloadJson);
        }

    }
}
