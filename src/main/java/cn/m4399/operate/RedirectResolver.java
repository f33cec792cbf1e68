/*
 * Resolves a non-.apk download url on a background thread by sending a HEAD request with redirects
 * turned off and reading the Location header. When that header holds ".apk", it replaces the url
 * in the shared args object; otherwise the original url is kept. In every case, including failure,
 * the progress dialog is dismissed on the UI thread and downloadApp continues the download.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.ui.base.ProgressDialog;

class RedirectResolver implements Runnable {
    final String url;
    final JSONObject object;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean fromAction;

    RedirectResolver(String url, JSONObject object, Activity activity,
                     ProgressDialog dialog, boolean fromAction) {
        this.url = url;
        this.object = object;
        this.activity = activity;
        this.dialog = dialog;
        this.fromAction = fromAction;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = HttpMethod.HEAD.openConnection(ApiRequest.head().setUrl(url));
            conn.setInstanceFollowRedirects(false);
            String location = conn.getHeaderField("Location");
            // This writes into the args object the caller passed, so later readers of that object
            // see the resolved url.
            object.put("url", (TextUtils.isEmpty(location) || !location.contains(".apk"))
                    ? url : location);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    ActionLauncher.downloadApp(activity, object, fromAction);
                }
            });
        }
    }
}
