/*
 * Hosts the forum in a translucent web page and adds a JavaScript bridge named operateSDK. Its
 * getUser call gives page scripts the current user's uid and access token plus the launch client
 * id, as a JSON string.
 */
package cn.m4399.operate.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends BaseTranslucentPage {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is added before super.onViewCreated, so it is registered before the base page
        // setup continues.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    // Lets the forum's scripts read the current user's credentials: pages on the host that the
    // forum was opened at, not a site that a link leads on to.
    @Keep
    private class BBSJsInterface {

        @JavascriptInterface
        public String getUser() {
            // The empty string is returned both off the entry host and when building the JSON
            // fails.
            String user = "";
            if (!webView.isOnEntryHost()) {
                return user;
            }
            // The user is read at call time, so the page sees whoever is current when the script
            // asks.
            UserModel justLogin = SdkCore.getInstance().getUser();
            try {
                JSONStringer json = new JSONStringer()
                        .object()
                        .key("uid").value(justLogin.uid)
                        .key("accessToken").value(justLogin.accessToken)
                        .key("clientId").value(SdkCore.getInstance()
                                .getLaunchInfo().basic.clientId)
                        .endObject();
                user = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return user;
        }
    }
}
