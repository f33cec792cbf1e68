/*
 * Polls a pay-status URL as an Inquiry job. createCallable supplies work that performs a blocking
 * GET on inquiryUrl and hands any JSON body to the PayStatus2 queryer for parsing. createFallback
 * supplies the queryer's default result. inquiryUrl is assigned in the constructor because each
 * callable reads it when it is built.
 */
package cn.m4399.operate;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PayStatusTask extends Inquiry {
    private final PayStatus2 queryer;

    public PayStatusTask(String url, PayStatus2 queryer, ResponseCallback<Void> callback) {
        super(callback);
        this.inquiryUrl = url;
        this.queryer = queryer;

        Logger.verbose("======> %s", toString());
    }

    @Override
    protected Callable<cn.m4399.operate.result.Result<Void>> createCallable() {
        return new PayStatusCallable();
    }

    @Override
    protected cn.m4399.operate.result.Result<Void> createFallback() {
        return queryer.defaultResult();
    }

    int getStatusCode() {
        return timeout.get();
    }

    private class PayStatusCallable implements Callable<cn.m4399.operate.result.Result<Void>> {

        /**
         * Built once per callable from inquiryUrl at construction, so later changes to inquiryUrl
         * do not affect an existing callable.
         */
        private final cn.m4399.operate.support.network.ApiRequest request =
                cn.m4399.operate.support.network.ApiRequest.get().setUrl(inquiryUrl);

        @Override
        public cn.m4399.operate.result.Result<Void> call() {
            cn.m4399.operate.support.network.NetworkResponse response = request.executeSync();
            // Only result code 0 (no error) leads to parsing. Any other code returns 188, and a
            // missing JSON body returns 185, both with the processing message.
            if (response.getCode() == 0) {
                JSONObject respBody = response.getJson();
                if (respBody != null) {
                    return queryer.parseResult(respBody);
                }
                // 数据出错
                return new cn.m4399.operate.result.Result<>(185, false,
                        ResourceHelper2.stringId("m4399_ope_pay_status_processing_details"));
            }
            // 网络错误
            return new cn.m4399.operate.result.Result<>(188, false,
                    ResourceHelper2.stringId("m4399_ope_pay_status_processing_details"));
        }
    }
}
