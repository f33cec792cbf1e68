/*
 * Keeps one shared instance whose init reads the game key from the loaded platform config and
 * starts the operate SDK with it. The caller's callback gets code 0 when the SDK's init listener
 * reports finished.
 */
package com.pi.plugin__4399;

import android.content.Context;

import cn.m4399.operate.InitListener;
import cn.m4399.operate.OpeSdkInitializer;
import cn.m4399.operate.OperateConfig;

import com.pi.plugin.interfaces.base.ISdkInstance;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

public class SdkInstance implements ISdkInstance {

    private static SdkInstance sSdkInstance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static SdkInstance getInstance() {

        LogUtils.d("sSdkInstance = ", sSdkInstance);
        if (sSdkInstance == null) {
            sSdkInstance = new SdkInstance();
        }
        return sSdkInstance;
    }


    private SdkInstance() {

    }

    @Override
    public String getName() {
        return SdkPlatform.Four;
    }

    @Override
    public Object getSDKInstance() {
        return null;
    }

    public void init(final PiCallback<Object> cb) {

        // This needs SdkPlatform's list to hold a "4399" entry with a specialcall feature and a
        // game_key config. A null returned at any step of the chain throws NullPointerException
        // out of init.
        String gameKey = SdkPlatform.getSdkPlatformListBean().getSdkPlatformBean(SdkPlatform.Four).getFeatures(SdkPlatform.FUNCTION_SPECIAL_CALL)
                .getConfig("game_key").value;

        Context context = AppUtil.getApp();
        OperateConfig config = new OperateConfig.OperateConfigBuilder(context)
                .withGameKey(gameKey)
                .withOrientation(context.getResources().getConfiguration().orientation)
                .withDebugEnabled(false)
                .build();
        // The callback is invoked only from onInitFinished, so the caller hears nothing until the
        // SDK reports its init finished.
        OpeSdkInitializer.init(AppUtil.getCurrentActivity(), config, new InitListener() {
            // 防沉迷验证通过
            @Override
            public void onInitFinished() {
                LogUtils.d("4399 防沉迷验证成功");
                cb.on(new PiResult<>(0, "4399防沉迷验证通过"));
            }
        });
    }


}
