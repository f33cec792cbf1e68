// Stand-in for the WeChat OpenSDK API handle: there is no WeChat app here.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public interface IWXAPI {
    /**
     * @return whether WeChat took the request.
     */
    boolean sendReq(WXLaunchMiniProgram.Req req);
}
