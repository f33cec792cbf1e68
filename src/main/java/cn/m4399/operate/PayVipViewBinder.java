/*
 * Fills the VIP parts of the payment screens inside a given content view: the VIP card with level,
 * score and progress, the VIP benefit line with its upgrade message, and a retained-coupon card.
 * All data comes from RechargeManager's pay info, score config and pay helper, or from the
 * arguments, and every view is found by resource name, so the layout must contain those ids.
 * bindVipView also stores the user's level and score on the SdkCore user as a JSON string before
 * drawing the card. bindVipCard is shared: the full card with a click report, or a compact variant
 * with smaller text and tighter spacing.
 */
package cn.m4399.operate;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.recharge.paystatus.PayStatusData;

public class PayVipViewBinder {

    public void bindVipView(ViewGroup contentView) {
        final PayStatusData.VipInfo vipInfo = RechargeManager.getInstance().getPayInfo().getFollowUp().vipInfo;
        // With no VIP info or an empty title the whole VIP block is hidden and nothing is saved or
        // bound.
        if (vipInfo == null || TextUtils.isEmpty(vipInfo.title)) {
            contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_rl")).setVisibility(View.GONE);
            return;
        }
        // The level and score are saved before any view work, so they are stored even if binding
        // later fails.
        saveVipInfo(vipInfo);
        TextView levelTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level"));
        // Type 2 is the upgrade case: only then is the upgrade icon shown and the level text made
        // larger and bold.
        if (vipInfo.type == 2) {//只有升级才显示
            //显示icon
            contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_upgrade_icon_iv")).setVisibility(View.VISIBLE);
            levelTv.setTextSize(15);
            levelTv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        bindVipCard(contentView, vipInfo, true);
    }

    public void bindVipBenefit(ViewGroup contentView, final PayInfoResponse.PayInfo benefit) {
        // A missing or hidden benefit leaves the container as it was; only a visible benefit can
        // show or hide it.
        if (benefit == null || !benefit.visible) {
            return;
        }
        String message = null;
        // The server may send the literal text "null" as the level; both that and an empty level
        // leave the message null, hiding the container. A non-numeric level makes parseInt throw.
        if (!TextUtils.isEmpty(benefit.currentLevel) && !benefit.currentLevel.equals("null")) {
            int level = Integer.parseInt(benefit.currentLevel);
            // Level 0 uses the zero-level text and the top level (equal to the number of levels)
            // uses the max text; only levels in between compute an upgrade message.
            if (level == 0) {
                message = benefit.zeroText;
            } else if (level == benefit.levels.length()) {
                message = benefit.maxText;
            } else {
                // The expected score is the score rate times the benefit's multiplier plus its
                // offset; for example, rate 10, multiplier 3 and offset 20 give 50.
                int score = RechargeManager.getInstance().getScoreConfig().getScoreRate() * benefit.multiplier + benefit.offset;
                // Walks upward from the next level and keeps the message of the highest level the
                // score reaches, stopping at the first level it doesn't. For example, at level 2
                // of 5 with score 300, level 3 needing 200 and level 4 needing 400, the message
                // comes from level 3; if level 3 already isn't reached, the message stays null.
                for (int i = level + 1; i <= benefit.levels.length(); i++) {
                    // Levels are keyed by their number as a string, such as "3"; a missing entry
                    // stops the walk like an unmet score.
                    JSONObject item = benefit.levels.optJSONObject(String.valueOf(i));
                    if (item != null && score >= item.optInt("score")) {
                        // The format gets one or two values, read from the level entry under the
                        // first one or two names in keys.
                        if (benefit.keys.length() > 1) {
                            message = String.format(benefit.format, item.optInt(benefit.keys.optString(0)), item.optInt(benefit.keys.optString(1)));
                        } else {
                            message = String.format(benefit.format, item.optInt(benefit.keys.optString(0)));
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        final LinearLayout container = (LinearLayout) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_container_ll"));
        container.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message == null) {
            return;
        }
        TextView levelTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level"));
        // On devices whose brand is exactly "vivo" a trailing space is appended to the level name,
        // matching the padded title bindVipCard sets.
        String vendor = "vivo";
        if (vendor.equals(Build.BRAND)) {
            levelTv.setText(String.format("%s ", benefit.levelName));
        } else {
            levelTv.setText(benefit.levelName);
        }
        ((TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_desc"))).setText(message);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports click id 141 when the benefit is marked upgraded, else 140.
                ClickEventReporter.reportClick(benefit.upgraded ? 141 : 140);
            }
        });
    }

    public void bindRetainCoupon(ViewGroup contentView, Coupon coupon) {
        if (null == coupon) {
            return;
        }
        TextView tvIcon = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_retain_coupon_tv_icon"));
        TextView tvMoney = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_retain_coupon_tv_money"));
        TextView tvMinRecharge = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_retain_coupon_tv_min_recharge"));
        TextView tvName = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_retain_coupon_tv_name"));
        TextView tvPeriod = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_retain_coupon_tv_period"));

        int type = coupon.type;
        // Type 0 hides the icon; type 1 uses the exclusive background and every other type the VIP
        // one.
        tvIcon.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        tvIcon.setText(coupon.iconText);
        tvIcon.setBackgroundResource(ResourceIds.getDrawableId(type == 1 ? "m4399_ope_coupon_shape_icon_available_exclusive" : "m4399_ope_coupon_shape_icon_available_vip"));
        tvMoney.setText(String.valueOf(coupon.quota));
        // A minimum recharge of 0 shows the no-threshold text instead of a formatted condition.
        tvMinRecharge.setText(coupon.minRecharge == 0
                ? ResourceIds.getString(ResourceIds.getStringId("m4399_ope_pay_retain_coupon_no_threshold"))
                : ResourceIds.getFormattedString(ResourceIds.getStringId("m4399_ope_message_pay_success_condition"), new Object[]{coupon.minRecharge}));
        // The coupon name can carry HTML markup, so it is rendered as styled text rather than raw.
        tvName.setText(Html.fromHtml(coupon.name));
        tvPeriod.setText(ResourceIds.getFormattedString(ResourceIds.getStringId("m4399_ope_message_coupon_period"), new Object[]{coupon.expireTime}));
    }

    /**
     * showCardAction true binds the full card with a click report and the content text; false
     * binds a compact card that shows vipInfo.text with smaller text and tighter margins and
     * padding.
     */
    void bindVipCard(ViewGroup contentView, final PayStatusData.VipInfo vipInfo, boolean showCardAction) {
        TextView levelTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level"));
        // The title gets a trailing space after it.
        levelTv.setText(String.format("%s ", vipInfo.title));

        TextView integralTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level_integral"));

        TextView scoreTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level_integral_score"));
        scoreTv.setText(String.valueOf(vipInfo.score));

        TextView needScoreTv = (TextView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_level_integral_need_score"));
        needScoreTv.setText(ResourceIds.getFormattedString(ResourceIds.getStringId("m4399_ope_pay_vip_info_score_prop"), new Object[]{vipInfo.nextScore}));

        if (showCardAction) {
            integralTv.setText(vipInfo.content);
            contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_rl")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports click id 143 for the upgrade type 2, otherwise 142.
                    ClickEventReporter.reportClick(vipInfo.type == 2 ? 143 : 142);
                }
            });
        } else {
            integralTv.setText(vipInfo.text);
            levelTv.setTextSize(24);
            integralTv.setTextSize(10);
            scoreTv.setTextSize(10);
            needScoreTv.setTextSize(10);
            LinearLayout integralCardLl = (LinearLayout) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) integralCardLl.getLayoutParams();
            // Margins and padding are converted from dp so the compact card keeps the same spacing
            // across screen densities.
            layoutParams.topMargin = ResourceIds.dpToPx(10);
            layoutParams.bottomMargin = ResourceIds.dpToPx(6);
            integralCardLl.setLayoutParams(layoutParams);
            LinearLayout containerLl = (LinearLayout) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_container_inner"));
            containerLl.setPadding(containerLl.getPaddingLeft(), ResourceIds.dpToPx(6), containerLl.getPaddingRight(), ResourceIds.dpToPx(10));
        }

        ProgressBar progressBar = (ProgressBar) contentView.findViewById(ResourceIds.getId("m4399_ope_upd_progress"));
        // Progress is the score as a percentage of the next level's score, computed in double; for
        // example, 250 of 1000 gives 25. With nextScore 0 the division gives Infinity or NaN,
        // which the int cast turns into Integer.MAX_VALUE or 0.
        progressBar.setProgress((int) (vipInfo.score * 1.0 / vipInfo.nextScore * 100));
        // The landscape card background is used only for the full card outside portrait; the
        // compact card and portrait use the portrait image.
        boolean isVertical = OperateSdk4.getInstance().getAccountCallback().isPortrait();
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ResourceIds.getResources(),
                BitmapFactory.decodeResource(ResourceIds.getResources(), ResourceIds.getDrawableId(showCardAction && !isVertical ? "m4399_ope_pay_vip_card_bg" : "m4399_ope_pay_vip_card_bg_port")));
        // The bitmap is wrapped in a rounded drawable with an 8 dp corner radius to clip the card
        // corners.
        drawable.setCornerRadius(ResourceIds.dpToPx(8));
        ((ImageView) contentView.findViewById(ResourceIds.getId("m4399_ope_pay_vip_iv_card"))).setBackground(drawable);
    }

    private void saveVipInfo(PayStatusData.VipInfo vipInfo) {
        try {
            // Stores {"level": ..., "score": ...} as a string on the user; the level comes from
            // the pay config, the score from vipInfo.
            SdkCore.getInstance().getUser().vipInfo = new JSONStringer()
                    .object()
                    .key("level")
                    .value(RechargeManager.getInstance().getPayHelper().getPayConfig().level)
                    .key("score")
                    .value(vipInfo.score)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            // JSONStringer throws only checked exceptions, so a failure is rethrown unchecked and
            // aborts bindVipView.
            throw new RuntimeException(e);
        }
    }
}
