package com.pi.plugin__4399;

import android.content.Context;

import cn.m4399.operate.O8u3007oO8u300788;
import cn.m4399.operate.OOu30078;
import cn.m4399.operate.u3007O_2;

import com.pi.plugin.interfaces.base.ISdkInstance;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

public class SdkInstance implements ISdkInstance {

    private static SdkInstance sSdkInstance;

    /**
     * Created on the first call and reused afterwards.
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

    /**
     * Reads game_key from this platform's specialcall feature. The chain assumes the config, the
     * platform entry and the feature all exist. cb only ever receives code 0, after the SDK
     * reports that init has finished.
     */
    public void init(final PiCallback<Object> cb) {

        String gameKey = SdkPlatform.getSdkPlatformListBean().getSdkPlatformBean(SdkPlatform.Four).getFeatures(SdkPlatform.FUNCTION_SPECIAL_CALL)
                .getConfig("game_key").value;

        Context context = AppUtil.getApp();
        // The builder gets the game key and the orientation current at call time, so a later
        // rotation is not reflected.
        OOu30078 config = new OOu30078.O8u3007oO8u300788(context)
                .O8〇oO8〇88(gameKey)
                .〇Ooo(context.getResources().getConfiguration().orientation)
                .O8〇oO8〇88(false)
                .O8〇oO8〇88();
        O8u3007oO8u300788.O8〇oO8〇88(AppUtil.getCurrentActivity(), config, new u3007O_2() {
            // 防沉迷验证通过
            @Override
            public void onInitFinished() {
                LogUtils.d("4399 防沉迷验证成功");
                cb.on(new PiResult<>(0, "4399防沉迷验证通过"));
            }
        });
    }


}
