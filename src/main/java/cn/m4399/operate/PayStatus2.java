/*
 * Contract for turning a server payment-status JSON object into a Result<Void>, with shared field
 * names and two prebuilt results, code 0 for success and code 2 for processing, both marked
 * successful. defaultResult supplies the fallback result.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.result.Result;

public interface PayStatus2 {
    String STAT_KEY = "stat";
    String STAT_CODE_ZERO = "0";
    String UPSTAT_KEY = "upstat";

    String ERROR_KEY = "error";
    String SUCCESS_KEY = "success";
    String ORDER_STAT_KEY = "order_stat";
    String STAT_CODE_ONE = "1";
    int STAT_VERSION = 1;

    Result<Void> SUCCESS_RESULT = new Result<Void>(0,
            true, ResourceHelper2.getString("m4399_ope_pay_status_success_details"));
    Result<Void> PROCESSING_RESULT = new Result<Void>(2,
            true, ResourceHelper2.getString("m4399_ope_pay_status_processing_details"));

    Result<Void> defaultResult();

    Result<Void> parseResult(@androidx.annotation.NonNull JSONObject data);
}
