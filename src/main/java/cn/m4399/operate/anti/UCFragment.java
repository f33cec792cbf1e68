/*
 * Web page fragment that, ahead of the base HtmlFragment view setup, exposes a JavaScript object
 * named clientNegotiation whose getClient returns a JSON description of the device, SDK and app.
 */
package cn.m4399.operate.anti;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONStringer;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.provider.SdkCore;

public class UCFragment extends HtmlFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before calling the superclass, so the interface is already attached for
        // anything the base class does with the web view.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {
        @JavascriptInterface
        public String getClient() {
            JSONStringer client = new JSONStringer();

            // On a JSONException the stack trace is printed and an empty JSON object is returned
            // instead of a partial string.
            try {
                String sdkName = "op";
                client.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value(sdkName)
                        .key("sdkVersion").value(SdkCore.getVersion())
                        .key("appId").value(SdkCore.getInstance().getLaunchInfo().appId)
                        .key("appVersion").value(AppUtils.getChannelId())
                        .key("supportForeignUser").value(true)
                        .endObject();
            } catch (JSONException e) {
                e.printStackTrace();
                return "{}";
            }

            return client.toString();
        }
    }

}
