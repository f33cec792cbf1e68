package cn.m4399.operate.account.login;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Fetches the one-key login config (carrier SDK keys and provider order) from the server and keeps
 * it until it is reset.
 */
class ConfigManager {
    private ClientConfig config;

    void requestConfig(final ResponseCallback<ClientConfig> callback) {
        UnionLoginManager manager = UnionLoginManager.getInstance();
        ApiRequest.post().setUrl(ServerConfig.apiUrl("passport-config.html"))
                .addBodyParam("clientId", manager.getAppKey())
                .addBodyParam("appId", manager.getAppId())
                .executeAsyncTyped(ClientConfig.class, new ResponseCallback<ClientConfig>() {
                    @Override
                    public void onResult(Result<ClientConfig> result) {
                        Logger.verbose("****** 1.1 one-key config: %s", result);
                        if (result.isSuccess() && result.getData().hasProviders()) {
                            config = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The kept config, or a newly fetched one when none is kept.
     */
    void requestCurrentConfig(ResponseCallback<ClientConfig> callback) {
        ClientConfig current = config;
        if (current != null) {
            callback.onResult(new Result<>(0, true, "success", current));
        } else {
            requestConfig(callback);
        }
    }

    void resetConfig() {
        config = null;
    }
}
