// Stand-in of the pi plug-in host: finds each platform's plug-ins of sdk_config.json by class name (com.pi.plugin__<name>.<Kind>).
package com.pi.plugin_manager.utils;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin.interfaces.base.IInitPlugin;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.util.AppUtil;
import com.pi.util.AssetsUtils;
import com.pi.util.JsonUtils;

import java.util.List;

public final class PluginUtils {
    public static void setActivity() {
        AppUtil.getApp();
    }

    public static void addInitPlugins(List<IInitPlugin> plugins) {
        add(plugins, "InitPlugin");
    }

    public static void addSplashPlugins(List<IAdPlugin> plugins, Activity activity) {
        add(plugins, "SplashPlugin");
    }

    public static void addInterstitialPlugins(List<IAdPlugin> plugins) {
        add(plugins, "InterstitialPlugin");
    }

    public static void addRewardPlugins(List<IAdPlugin> plugins) {
        add(plugins, "RewardPlugin");
    }

    public static void addFullScreenPlugins(List<IAdPlugin> plugins) {
        add(plugins, "FullScreenPlugin");
    }

    @SuppressWarnings("unchecked")
    private static <T> void add(List<T> plugins, String kind) {
        SdkPlatformListBean config = JsonUtils.jsonToObj(AssetsUtils.getStringContent("sdk_config.json"),
                new TypeToken<SdkPlatformListBean>() {
                });
        if (config == null) {
            return;
        }
        for (SdkPlatformListBean.SdkPlatformBean platform : config.list) {
            try {
                plugins.add((T) Class.forName("com.pi.plugin__" + platform.name + "." + kind).newInstance());
            } catch (ClassNotFoundException e) {
                // this platform has no plug-in of that kind
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
