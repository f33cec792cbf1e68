/*
 * Loads payment configuration in two chained requests. The first posts the saved pair with
 * func=pay and returns a PayConfig, whose gameUnion then keys a second request for channel data.
 * Only when both succeed are the channels applied, the config stored in payConfig and success
 * reported; a failure at either step goes straight to the callback.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;

/**
 * Loads the {@link PayConfig}.
 */
public class PayConfigLoader {
    private final static String CONFIG_URL = "https://m.api.example/openapiv2/conf.html";
    private final static String PAY_CONFIG_URL = PayApi.payApiUrl + "?ac=payconfig";

    /**
     * The payment configurations.
     */
    public PayConfig payConfig;


    public void load(ResponseCallback<PayConfig> callback) {
        requestPayConfig(callback);
    }

    void requestPayConfig(final ResponseCallback<PayConfig> callback) {
        final Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("func", "pay");
        final long timestamp = System.currentTimeMillis();

        ApiRequest.post()
                .setUrl(CONFIG_URL)
                .addBodyParams(params)
                .executeAsyncTyped(PayConfig.class, new ResponseCallback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        if (result.isSuccess()) {
                            requestUnion(result.getData(), callback);
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    private void requestUnion(final PayConfig config, final ResponseCallback<PayConfig> callback) {
        ApiRequest.post()
                .setUrl(PAY_CONFIG_URL)
                .addBodyParam("game_union", config.gameUnion)
                .addBodyParam("sdk_version", SdkCore.getVersion())
                .executeAsyncTyped(PayConfigParser.class, new ResponseCallback<PayConfigParser>() {
                    @Override
                    public void onResult(Result<PayConfigParser> result) {
                        if (result.isSuccess()) {
                            // Channels are merged into the first response's config before it is
                            // stored, so payConfig is only assigned a config that already holds
                            // them.
                            config.applyChannels(result.getData());
                            payConfig = config;
                            callback.onResult(new Result<>(Result.SUCCESS, config));
                        } else {
                            // The failed result is rewrapped as Result<PayConfig> to fit the
                            // callback's type.
                            callback.onResult(new Result<PayConfig>(result));
                        }
                    }
                });
    }
}
