/*
 * Posts the saved SDK request pairs plus the user's state and the amount to the pay-info endpoint.
 * It keeps the parsed response and its status, config and retain parts in fields for the getters.
 * On failure the caller receives a new Result built from Result.FAILED, and the fields keep their
 * previous values.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.HashMap;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class PayInfoManager {
    private static final String PAY_INFO_URL = "https://m.4399api.com/openapiv2/pay-info.html";

    /**
     * These fields stay null until the first successful request and are replaced together on each
     * success.
     */
    PayInfoResponse payInfo;
    PayInfoResponse.PayStatus payStatus;
    PayInfoResponse.PayConfig payConfig;
    PayInfoResponse.Retain retain;


    public void requestPayInfo(int amount, final ResponseCallback<PayInfoResponse> callback){
        // The amount is sent as its decimal string under "money".
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("money", String.valueOf(amount));
        ApiRequest.post().setUrl(PAY_INFO_URL).addBodyParams(params)
                .executeAsyncTyped(PayInfoResponse.class, new ResponseCallback<PayInfoResponse>() {
                    @Override
                    public void onResult(Result<PayInfoResponse> res) {
                        if(res.isSuccess()){
                            payInfo = res.getData();
                            payStatus = res.getData().status;
                            payConfig = res.getData().config;
                            retain = res.getData().retain;
                            callback.onResult(res);
                        }else{
                            callback.onResult(new Result<PayInfoResponse>(Result.FAILED));
                        }
                    }
                });
    }

    public boolean hasPayInfo(){
        // This reads payUrl through the status's own config, not the separate payConfig field, and
        // is false before any successful request.
        return payStatus != null && !TextUtils.isEmpty(payStatus.config.payUrl);
    }


    public PayInfoResponse.PayStatus getPayStatus(){
        return payStatus;
    }

    public PayInfoResponse getPayInfo(){
        return payInfo;
    }

    public PayInfoResponse.PayConfig getPayConfig(){
        return payConfig;
    }
}
