// Stand-in for the Alipay SDK's PayTask: no Alipay app here, so a payment answers "not paid" (6001) unless a test set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String answer = "resultStatus={6001};memo={};result={}";

    public PayTask(Activity activity) {
    }

    /**
     * Sets what the next payments answer, e.g. "resultStatus={9000};memo={};result={}".
     */
    public static void answerWith(String result) {
        answer = result;
    }

    public String getVersion() {
        return "stand-in";
    }

    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
