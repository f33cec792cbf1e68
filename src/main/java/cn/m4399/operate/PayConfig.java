/*
 * Holds payment settings read from a server response. isSuccess requires "result" and "pay" to
 * exist, then parse copies fields of the "pay" object into the public fields. The channel list and
 * version come separately from a PayConfigParser through applyChannels. getSortedChannels puts the
 * last used channel at rank 0 and sorts the list in place. Both find methods search the list
 * linearly by id.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseParser {
    public CurrencyInfo currency;

    int version;
    // 支付订单的有效时长
    public int orderLifetime;

    List<PayChannel> channelList = new ArrayList<>();

    public String gameUnion;

    public String customerTel;

    public String customerQq;

    public String commonProblemUrl;

    public boolean bzTestSwitched;

    public String bzTestUrl;

    public String couponSelectUrl;
    // 支付签名前缀
    public String statistics = "";

    public PayChannel findChannel(String id) {
        // Returns the first channel whose id equals the argument, or null if none does. equals is
        // called on channel.id, so each channel id must be non-null.
        PayChannel result = null;
        for (PayChannel channel : channelList) {
            if (channel.id.equals(id)) {
                result = channel;
                break;
            }
        }
        return result;
    }

    public List<PayChannel> getSortedChannels() {
        // Last used channel id, or null; it gets rank 0.
        String lastUsedId = ChannelPrefs.getLatestChannel(null);

        // Order channels by rank.
        for (PayChannel channel : channelList)
            channel.rank = channel.id.equals(lastUsedId) ? 0 : channel.sdkRank;
        // The sort reorders channelList itself, so the new order persists for later lookups and
        // for lists already returned.
        Collections.sort(channelList);

        return channelList;
    }

    public void applyChannels(PayConfigParser channelParser) {
        // 渠道
        this.channelList = channelParser.payItems;
        // channelList becomes the parser's own list object, not a copy, so later changes to either
        // list are seen by both.
        this.version = channelParser.permNum;
    }

    @Override
    public boolean isSuccess(int code, JSONObject content) {
        JsonChecker checker = new JsonChecker();
        // Only key presence is checked here. parse then dereferences "pay" without a null check,
        // so "pay" must be a JSON object.
        return checker.requireExists("result", "pay").check(content);
    }

    @Override
    public void parse(JSONObject content) {
        // 货币
        JSONObject pay = content.optJSONObject("pay");
        this.currency = new CurrencyInfo(pay);

        // 订单有效时长
        this.orderLifetime = pay.optInt("pay_order_lifetime", 48);

        // 游戏联盟名称
        this.gameUnion = pay.optString("game_union");

        // 客服电话
        this.customerTel = pay.optString("customer_tel");

        // 客服QQ
        this.customerQq = pay.optString("customer_qq",
                ResourceIds.getString(ResourceIds.getId("m4399_ope_pay_help_qq_value")));

        // 问题解决帮助页的 url
        this.commonProblemUrl = pay.optString("common_problem_url");

        // 查询点币是否显示
        this.bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        // 查询点币的url
        this.bzTestUrl = pay.optString("virtual_recharge_url");

        // 充值优惠券面板的url
        this.couponSelectUrl = pay.optString("coupon_select_url");
        // A missing "freepay_type" leaves statistics as an empty string, since optString defaults
        // to "".
        this.statistics = pay.optString("freepay_type");
    }

    @NonNull
    @Override
    public String toString() {
        // Only currency, order lifetime, the test switch and URL, and the channels are printed,
        // one per tab-indented line.
        return "PayConfig {"
                + "\n\tcurrency=" + currency
                + "\n\torderLifetime=" + orderLifetime
                + "\n\tbzTestSwitched=" + bzTestSwitched
                + "\n\tbzTestUrl=" + bzTestUrl
                + "\n\tchannelList=" + TextUtils.join("\n\t", channelList)
                + "\n\t}";
    }

    public int getVersion() {
        return this.version;
    }

    public PayChannel findChannelByName(String name) {
        // This is the same lookup as findChannel: it matches the argument against channel.id.
        PayChannel result = null;
        for (PayChannel channel : channelList) {
            if (channel.id.equals(name)) {
                result = channel;
                break;
            }
        }
        return result;
    }

    public boolean isChannelListEmpty() {
        return this.channelList.size() == 0;
    }
}
