/*
 * Describes one payment channel parsed from a JSON object: its display fields, allowed and
 * quick-pick amounts, its rank and whether it is in maintenance. The constructor does all the
 * parsing, so the amounts and the maintenance state are fixed at creation; only rank can change
 * later. Amount checks delegate to a NumberRange built from sdk_allow_money, and compareTo orders
 * channels by ascending rank.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannel implements Comparable<PayChannel> {
    /**
     * Used for inquiryDuration when sdk_finish_time is absent.
     */
    private static final int DEFAULT_INQUIRY_DURATION = 6;

    private static final int STATE_ENABLED = 1;
    private static final int STATE_DISABLED = 0;

    public final String id;
    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;
    private final NumberRange allowMoney;
    public final String intro;

    /**
     * Starts at sdkRank and may be changed later to reorder channels, while sdkRank keeps the
     * server's value.
     */
    public int rank;
    public final int sdkRank;
    public final String introduction;
    public final int inquiryDuration;
    public final boolean inMaintenance;
    public final String maintenanceMessage;

    private final String sdkTelephone;
    private final String sdkUnknownError;

    public PayChannel(String id, JSONObject info) {
        this.id = id;
        this.shortName = info.optString("sdk_name", "");
        this.iconUrl = info.optString("ico_url", "");
        this.allowMoney = NumberRange.parse(info.optString("sdk_allow_money", "0"));
        // Each comma-separated entry must parse as an integer, or the constructor throws
        // NumberFormatException. For example, "10,30,50" becomes [10, 30, 50], and a missing key
        // gives [0].
        this.handyMoney = parseMoneyList(id, info.optString("sdk_allow_money", "0"),
                info.optString("sdk_hand_money", "0")
        );
        this.sdkRank = info.optInt("sdk_rank");
        this.rank = sdkRank;
        this.introduction = info.optString("introduction");
        // Checked once against the clock at construction, so a window that opens later is not seen
        // by this instance.
        this.inMaintenance = isMaintenanceActive(info);
        this.maintenanceMessage = info.optString("shutdown", "");
        this.inquiryDuration = info.optInt("sdk_finish_time", DEFAULT_INQUIRY_DURATION);
        this.intro = info.optString("intro", "");

        this.sdkTelephone = info.optString("sdk_telphone");
        // Both ASCII and full-width colons become full-width commas.
        this.sdkUnknownError = info.optString("sdk_unknow_err")
                .replaceAll("[:：]", "，");
    }

    /**
     * Parse a standard time string to unix milliseconds.
     *
     * @param s The standard time string.
     * @return The millis, or 0 if the string is empty or invalid.
     */
    private static long parseTimestamp(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }

        try {
            // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other format throws
            // and yields 0.
            return Timestamp.valueOf(s).getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private List<Integer> parseMoneyList(String id, String allowJoin, String handyJoin) {
        // Supported channels take their quick-pick list from the allowed amounts; other channels
        // use sdk_hand_money.
        String rawMoneyInfo = StateGroups.isSupportedChannel(id) ? allowJoin : handyJoin;
        List<Integer> moneyList = new ArrayList<>();
        for (String amount : rawMoneyInfo.split(",")) {
            moneyList.add(Integer.parseInt(amount));
        }
        return moneyList;
    }

    private static boolean isMaintenanceActive(JSONObject info) {
        // A missing stat reads as 0, which is the disabled state.
        int stat = info.optInt("stat");
        long start = parseTimestamp(info.optString("starttime"));
        long end = parseTimestamp(info.optString("endtime"));
        boolean inMaintenance = false;
        // An enabled channel is never in maintenance, and any stat other than 0 or 1 also yields
        // false.
        if (STATE_ENABLED == stat) {
            inMaintenance = false;
        } else if (STATE_DISABLED == stat) {
            // Handle the time range while state disabled.
            long now = System.currentTimeMillis();
            // With both bounds, maintenance lies strictly between them. With only a start, it runs
            // from the start on. With no start, even if an end is given, the channel is always in
            // maintenance.
            if (start > 0 && end > 0) {
                inMaintenance = now > start && now < end;
            } else if (start > 0 && end == 0) {
                inMaintenance = now > start;
            } else {
                inMaintenance = true;
            }
        }

        return inMaintenance;
    }

    public List<Integer> getHandyMoney() {
        return handyMoney;
    }

    public boolean isAllowed(int money) {
        return allowMoney.contains(money);
    }

    public final int resolveMoney(int money, boolean allowEqualNext, boolean enableSlowPay) {
        // With allowEqualNext, the range's findNext picks the amount. Otherwise the amount must
        // lie in the range as given, or the result is -1.
        return allowEqualNext ?
                allowMoney.findNext(money) :
                (allowMoney.isIn(money) ? money : -1);
    }

    public final int resolveAllowMoney(int money, boolean allowGreaterNext) {
        return allowGreaterNext ?
                allowMoney.findCeiling(money) :
                (allowMoney.isIn(money) ? money : -1);
    }

    public boolean canPay(int money, boolean enableSlowPay, boolean supportFcb) {
        // enableSlowPay is the take-next switch for both resolvers. Paying is possible only when
        // neither resolver returns -1.
        return resolveMoney(money, enableSlowPay, supportFcb) > -1
                && resolveAllowMoney(money, enableSlowPay) > -1;
    }

    @Override
    public int compareTo(PayChannel another) {
        // Lower rank sorts first.
        return this.rank - another.rank;
    }

    public boolean isSupported() {
        return StateGroups.isSupportedChannel(id);
    }

    public boolean isMoneyAllowed(int num) {
        return allowMoney.isIn(num);
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + rank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMaintenance +
                ", inMtMessage='" + maintenanceMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }
}
