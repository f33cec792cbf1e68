/*
 * Routes named special calls for this platform. "antiAddiction" starts SDK init through
 * SdkInstance and forwards its result. Any other name gets code 2 with a "not find method"
 * message. The toolbar, channel-type and real-name methods do nothing and never invoke their
 * callbacks.
 */
package com.pi.plugin__4399;

import com.pi.plugin.interfaces.ISpecialCall;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

public class SpecialCall implements ISpecialCall {
    @Override
    public String getName() {
        return SdkInstance.getInstance().getName();
    }

    @Override
    public void call(PiCallback<Object> cb, String methodName, String param) {
        LogUtils.d("quicksdk::SpecialCallPlugin call, methodName = " + methodName);
        // A null methodName throws NullPointerException here, since switch on a String
        // dereferences it.
        switch (methodName) {
            case "antiAddiction":
                antiAddiction(cb);
                break;
            default:
                if (null != cb) {
                    cb.on(new PiResult<>(
                            2,
                            "not find method, name = " + methodName));
                }
                break;
        }
    }

    @Override
    public void showToolbar(PiCallback<Object> cb) {

    }

    @Override
    public void hideToolbar(PiCallback<Object> cb) {

    }

    @Override
    public void getChannelType(PiCallback<Object> cb) {

    }

    /**
     * Passes cb straight through, so it receives code 0 once the SDK's init listener fires.
     */
    private void antiAddiction(PiCallback<Object> cb){
        SdkInstance.getInstance().init(cb);
    }

    @Override
    public void verifyRealName(PiCallback<Object> cb) {

    }
}
