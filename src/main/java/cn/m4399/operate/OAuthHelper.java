/*
 * Posts an OAuth request whose body is the SDK core's saved key pairs plus the user's state and
 * the stored login source, and parses the reply as a LoginResponse.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class OAuthHelper {
    private static final String oauthUrl = "https://m.api.example/openapiv2/oauth.html";

    public static void startOAuth(ResponseCallback<LoginResponse> callback) {
        Map<String, String> pairs = SdkCore.getInstance().getSavedPair();
        pairs.put("state", SdkCore.getInstance().getUser()
                .state);
        // When no login type has been saved, the request sends "4399" as the source.
        pairs.put("source", PreferenceHelper.readString("key_login_type", "4399"));
        ApiRequest.post()
                .setUrl(oauthUrl)
                .addBodyParams(pairs)
                .executeAsyncTyped(LoginResponse.class, callback);
    }
}
