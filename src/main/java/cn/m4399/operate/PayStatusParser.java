/*
 * Picks a payment-status parser by channel code and turns a server JSON reply into a success,
 * processing or failure Result. parserFor maps the channel through PARSERS and falls back to
 * DefaultStatusParser. Each parser's parseResult reads stat, upstat and order_stat, and its
 * defaultResult returns a fixed outcome that needs no input. The parsers differ in which fields
 * they require and in whether defaultResult reports a timeout.
 */
package cn.m4399.operate;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

public class PayStatusParser {

    /**
     * Keys are channel codes as strings. Several channels share a parser class, and a channel
     * absent here gets DefaultStatusParser.
     */
    private static final Map<String, Class<? extends PayStatus2>> PARSERS =
            new Params<String, Class<? extends PayStatus2>>()
                    .with("0", ErrorStatusParser.class)
                    .with("39", SdkTimeoutStatusParser.class)
                    .with("54", TimeoutStatusParser.class)
                    .with("55", UpstatOnlyStatusParser.class)
                    .with("77", DefaultStatusParser.class)
                    .with("126", DefaultStatusParser.class)
                    .with("136", DefaultStatusParser.class)
                    .with("222", OrderStatusParser.class)
                    .with("160", OrderStatusParser.class);

    public static PayStatus2 parserFor(String channel) {
        Class c = PARSERS.get(channel);
        if (c != null) {
            // A null from Instantiator also leads to the DefaultStatusParser fallback, so this
            // method never returns null.
            PayStatus2 parser = (PayStatus2) Instantiator.newInstance(c);
            if (parser != null) {
                return parser;
            }
        }

        return new DefaultStatusParser();
    }

    private static String getErrorMessage(JSONObject jsonObject) {
        // msg and error_msg are joined. optString yields the text "null" for a JSON null, so that
        // result, like an empty one, is replaced by the localized unknown-failure string. Example:
        // msg absent and error_msg "declined" give "declined".
        String m = jsonObject.optString("msg", "") + jsonObject.optString("error_msg", "");
        return TextUtils.isEmpty(m) || m.equals("null")
                ? ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_pay_status_failed_details_unknown"))
                : m;
    }

    // 请求状态不是 success 时直接返回失败
    static class StatFailureStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            // A missing stat reads as "error", so it fails. A successful request counts as a
            // success only with upstat 1 and order_stat "1"; otherwise it stays processing.
            if ("success".equals(jsonObject.optString("stat", "error"))) {
                if (1 == jsonObject.optInt("upstat", 0)
                        && "1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return PROCESSING_RESULT;
            }

            return new Result<>(3, false, getErrorMessage(jsonObject));
        }

        @Override
        public Result<Void> defaultResult() {
            return PROCESSING_RESULT;
        }
    }

    static class TimeoutStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            if ("success".equals(jsonObject.optString("stat", "error"))
                    && 1 == jsonObject.optInt("upstat", 0)) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            // defaultResult here is a timeout failure built from the string resource id rather
            // than PROCESSING_RESULT.
            return new Result<>(1, false,
                    ResourceHelper2.getStringId("m4399_ope_pay_status_timeout_details"));
        }
    }

    static class SdkTimeoutStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            if ("success".equals(jsonObject.optString("stat", "error"))
                    && 1 == jsonObject.optInt("upstat", 0)) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            // API 23 以上返回超时提示，其余仍视为处理中
            return Build.VERSION.SDK_INT > 23
                    ? new Result<>(1, false,
                    ResourceHelper2.getStringId("m4399_ope_pay_status_timeout_details"))
                    : PROCESSING_RESULT;
        }
    }

    static class UpstatOnlyStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            if ("success".equals(jsonObject.optString("stat", "error"))
                    && 1 == jsonObject.optInt("upstat", 0)) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            return PROCESSING_RESULT;
        }
    }

    static class DefaultStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            if ("success".equals(jsonObject.optString("stat", "error"))
                    && 1 == jsonObject.optInt("upstat", 0)) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            return PROCESSING_RESULT;
        }
    }

    // 只检查请求状态和订单状态
    static class OrderStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            // upstat is ignored: for a successful request, order_stat alone decides the result,
            // and a failed or missing stat stays processing.
            if ("success".equals(jsonObject.optString("stat", "error"))) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            return PROCESSING_RESULT;
        }
    }

    static class ErrorStatusParser implements PayStatus2 {
        @Override
        public Result<Void> parseResult(@NonNull JSONObject jsonObject) {
            if ("success".equals(jsonObject.optString("stat", "error"))) {
                if ("1".equals(jsonObject.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                }
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }
            // Unlike the other parsers, a stat of error, including a missing stat through the
            // default, is a failure; any other non-success value stays processing.
            if ("error".equals(jsonObject.optString("stat", "error"))) {
                return new Result<>(3, false, getErrorMessage(jsonObject));
            }
            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> defaultResult() {
            return PROCESSING_RESULT;
        }
    }
}
