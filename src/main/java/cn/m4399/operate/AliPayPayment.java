/*
 * Pays an order through the AliPay SDK's PayTask. buildParams supplies the order request body, and
 * hasOrderUrl accepts the order reply only if it has non-empty "params" and "order". payWithOrder
 * then signs the server's params into one order string. It runs the blocking PayTask.pay on a new
 * thread and hands the raw result back through a Handler bound to the calling thread. There
 * parseResult turns the result into a status Result, reports code-3 failures, and passes the
 * result to the callback.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

class AliPayPayment extends OrderPayAction {
    private static final int MSG_PAY_RESULT = 1;

    /**
     * Sends an error report under the fixed pay action string. It carries the signed order string
     * as params, plus the failed result's code and message.
     */
    private void report(int code, String order, String message) {
        new ErrorReporter()
                .withAction(String.format("pay.third.%s.invoke_api", "77"))
                .withParams(order)
                .withErrorResponse(message)
                .withStatusCode(code)
                .send();
    }

    private Result<PayStatus> parseResult(String result) {
        // The raw result is a ';'-separated list of key={value} pairs, and only the resultStatus
        // pair is read. For example, "resultStatus={6001};memo={}" gives 6001. If no pair has that
        // key, the status stays 0.
        String[] resultParams = result.split(";");
        int resultStatus = 0;
        for (String resultParam : resultParams) {
            // The status code is enclosed in braces, e.g. resultStatus={9000}
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = Integer.parseInt(resultParam.substring(
                        resultParam.indexOf("{") + 1, resultParam.lastIndexOf("}")));
            }
        }

        Result<PayStatus> parsed;
        // Maps statuses to result codes: 9000 gives 0 (success), 6001 gives 1 (cancelled), and
        // 4000, 4001 and 6002 give 3 (failure). Anything else, including the missing-status 0,
        // gives 2 (processing).
        switch (resultStatus) {
            case 9000:
                parsed = new Result<>(0, true, ResourceHelper2.getStringId(
                        "m4399_ope_pay_status_success_details"));
                break;
            case 6001:
                parsed = new Result<>(1, false, ResourceHelper2.getStringId(
                        "m4399_ope_pay_status_cancelled_details"));
                break;
            case 4000:
                parsed = new Result<>(3, false, ResourceHelper2.getStringId(
                        "m4399_ope_pay_impl_ali_pay_system_abnormal"));
                break;
            case 4001:
                parsed = new Result<>(3, false, ResourceHelper2.getStringId(
                        "m4399_ope_pay_status_failed_details_e_data"));
                break;
            case 6002:
                parsed = new Result<>(3, false, ResourceHelper2.getStringId(
                        "m4399_ope_pay_impl_ali_pay_network_error"));
                break;
            default:
                parsed = new Result<>(2, true, ResourceHelper2.getStringId(
                        "m4399_ope_pay_status_processing_details"));
                break;
        }
        return wrapResult(parsed);
    }

    @Override
    protected Map<String, String> buildParams() {
        ConfigModel configModel = SdkCore.getInstance().getLaunchInfo();

        // The game name from the launch config is the only body parameter sent when the order is
        // requested.
        return new Params<String, String>()
                .with("body", configModel.basic.gameName);
    }

    @Override
    protected boolean hasOrderUrl(JSONObject result) {
        return new JsonChecker()
                .requireNonEmpty("params")
                .requireNonEmpty("order")
                .check(result);
    }

    @Override
    protected void payWithOrder(
            final FragmentActivity activity, JSONObject result, final ResponseCallback<PayStatus> callback) {
        dismissLoading();

        // The signature is URL-encoded and appended in quoted key="value" form to the server's
        // params string, with a fixed RSA sign_type. For example, params P and sign S give
        // P&sign="S"&sign_type="RSA". The same string is reused in failure reports.
        final String order = result.optString("params")
                + "&sign=\"" + StringEncoder.urlEncode(
                result.optString("sign"))
                + "\"&sign_type=\"RSA\"";
        // Handler(Callback) binds to the calling thread's Looper, so parsing, reporting and the
        // callback run there rather than on the pay thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_PAY_RESULT) {
                    Result<PayStatus> result = parseResult((String) msg.obj);
                    // Only code-3 failures are reported; cancellation, success and processing go
                    // straight to the callback.
                    if (result.getCode() == 3) {
                        report(result.getCode(), order, result.getMessage());
                    }
                    callback.onResult(result);
                }
                return false;
            }
        });
        Runnable payRun = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Logger.verbose("AliPay pay will start: %s", alipay.getVersion());
                updateStatus(2);
                // pay blocks until the payment flow ends, which is why it runs on its own thread
                // and posts its string result as msg.obj.
                String result = alipay.pay(order, true);
                Logger.verbose("AliPay(%s) result: %s", alipay.getVersion(), result);

                Message msg = handler.obtainMessage(MSG_PAY_RESULT, result);
                msg.sendToTarget();
            }
        };
        Thread payThread = new Thread(payRun);
        payThread.start();
    }
}
