/*
 * Holds a payment result for display. A numeric code selects a style row: a subject string
 * resolved on the spot, plus icon, color and history-status resource ids. Optional tip, details
 * and inquiry URL are added through chained setters that return this. buildInquiryUrl falls back
 * to the current order held by RechargeManager when no URL was set.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

public class PayStatus {
    /**
     * Style used for code 41. It holds the same resources as row 0 of STYLES_BY_CODE.
     */
    private static final int[] SUCCESS_STYLE = {
            ResourceIds.getStringId("m4399_ope_pay_status_success_subject"),
            ResourceIds.getDrawableId("m4399_ope_pay_status_success"),
            ResourceIds.getColorId("m4399_color_primary"),
            ResourceIds.getStringId("m4399_ope_pay_history_status_success"),
    };

    /**
     * Rows are indexed directly by code 0 to 4. Each row holds a subject string id, icon drawable
     * id, color id and history status string id, in that order.
     */
    private static final int[][] STYLES_BY_CODE = {
            {  // 0
                    ResourceIds.getStringId("m4399_ope_pay_status_success_subject"),
                    ResourceIds.getDrawableId("m4399_ope_pay_status_success"),
                    ResourceIds.getColorId("m4399_color_primary"),
                    ResourceIds.getStringId("m4399_ope_pay_history_status_success"),
            },
            {  // 1
                    ResourceIds.getStringId("m4399_ope_pay_status_cancelled_subject"),
                    ResourceIds.getDrawableId("m4399_ope_pay_status_failed"),
                    ResourceIds.getColorId("m4399_ope_pay_status_failed_color"),
                    ResourceIds.getStringId("m4399_ope_pay_history_status_unfinished"),
            },
            {  // 2
                    ResourceIds.getStringId("m4399_ope_pay_status_processing_subject"),
                    ResourceIds.getDrawableId("m4399_ope_pay_status_processing"),
                    ResourceIds.getColorId("m4399_ope_pay_status_processing_color"),
                    ResourceIds.getStringId("m4399_ope_pay_history_status_unfinished"),
            },
            {  // 3
                    ResourceIds.getStringId("m4399_ope_pay_status_failed_subject"),
                    ResourceIds.getDrawableId("m4399_ope_pay_status_failed"),
                    ResourceIds.getColorId("m4399_ope_pay_status_failed_color"),
                    ResourceIds.getStringId("m4399_ope_pay_history_status_failed"),
            },
            {  // 4
                    ResourceIds.getStringId("m4399_ope_pay_status_timeout_subject"),
                    ResourceIds.getDrawableId("m4399_ope_pay_status_failed"),
                    ResourceIds.getColorId("m4399_ope_pay_status_failed_color"),
                    ResourceIds.getStringId("m4399_ope_pay_history_status_unfinished"),
            }
    };

    public static final int DEFAULT_CODE = 11;

    /**
     * Starts equal to the raw code and is replaced only through setTipWithIndex.
     */
    public int statusIndex;
    public int code;
    public String subject;
    public String details;
    public String tip;
    public int icon;
    public int color;
    public int historyStatus;
    private String inquiryUrl;

    public PayStatus(int code) {
        setCode(code);
    }

    public PayStatus setCode(int valueOfPayCode) {
        code = valueOfPayCode;
        statusIndex = valueOfPayCode;

        int[] value;
        // Code 41 is checked before the range test, because it lies outside 0 to 4 and would
        // otherwise get the failed style.
        if (valueOfPayCode == 41) {
            value = SUCCESS_STYLE;
        } else {
            int extra;
            // Unknown codes fall back to the failed style.
            if (valueOfPayCode <= -1 || valueOfPayCode >= STYLES_BY_CODE.length) {
                // For example, code 7, -1 or DEFAULT_CODE 11 all resolve to row 3, the failed
                // style.
                extra = 3;
            } else {
                extra = valueOfPayCode;
            }
            value = STYLES_BY_CODE[extra];
        }

        // Only the subject is turned into text here; icon, color and historyStatus stay resource
        // ids for the view layer to resolve.
        subject = ResourceIds.getString(value[0]);
        icon = value[1];
        color = value[2];
        historyStatus = value[3];

        return this;
    }

    public PayStatus setTip(int stringId) {
        tip = ResourceIds.getString(stringId);
        return this;
    }

    public PayStatus setTip(String value) {
        tip = value;
        return this;
    }

    public PayStatus setDetails(int stringId) {
        details = ResourceIds.getString(stringId);
        return this;
    }

    public PayStatus setDetails(String value) {
        details = value;
        return this;
    }

    /**
     * Sets the tip and overrides statusIndex in one step, so the index can differ from the code.
     */
    public PayStatus setTipWithIndex(int stringId, int index) {
        tip = ResourceIds.getString(stringId);
        statusIndex = index;
        return this;
    }

    public void setInquiryUrl(String url) {
        this.inquiryUrl = url;
    }

    public String buildInquiryUrl() {
        // An explicitly set URL always wins. The built URL reads the order from RechargeManager,
        // so an order must exist there.
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }

        // Build the inquiry url.
        PayOrder order = RechargeManager.getInstance().getOrder();
        // Locale.US keeps the formatting independent of the device locale. For example, order id
        // 123 gives "<payApiUrl>?ac=display&porder=123".
        return String.format(Locale.US, "%s?ac=display&porder=%s",
                PayApi.payApiUrl, order.getOrderId());
    }

    @NonNull
    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }

    public boolean isSuccess() {
        // Depends only on the raw code, so it is true for 0 and 2 and false for every other value,
        // including 41.
        return code == 0 || code == 2;
    }

}
