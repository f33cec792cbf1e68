// Stand-in for the WeChat OpenSDK factory: the API it makes opens WeChat when the app is installed, else declines.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(WXLaunchMiniProgram.Req req) {
                PackageManager pm = context.getPackageManager();
                // Only WeChat's launch screen opens here; the real API asks WeChat to open the
                // named mini program.
                Intent launch = pm.getLaunchIntentForPackage(WECHAT_PACKAGE);
                if (launch == null) {
                    return false;
                }
                launch.putExtra("appId", appId);
                launch.putExtra("userName", req.userName);
                launch.putExtra("path", req.path);
                launch.putExtra("miniprogramType", req.miniprogramType);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
                return true;
            }
        };
    }
}
