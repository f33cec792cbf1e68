/*
 * Builds and runs the init plugins. Construction clears the shared static list and loads
 * sdk_config.json into SdkPlatform. It then has PluginUtils add the plugins, sorts them by
 * ascending priority and runs each in turn. The config is stored before any plugin is added or
 * run, so code reading SdkPlatform's list during that work finds it already set.
 */
package com.pi.plugin_manager;

import com.google.gson.reflect.TypeToken;

import com.pi.other.PiLog;
import com.pi.plugin.interfaces.base.IInitPlugin;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.AssetsUtils;
import com.pi.util.JsonUtils;
import com.pi.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InitManager {

    /**
     * Static, so it is shared by every InitManager. Each construction clears it and refills it.
     */
    private static List<IInitPlugin> plugins = new ArrayList<>();

    public InitManager() {
        plugins.clear();
        initSdkJsonConfig();
        autoAddPlugins();
        sortPlugins();
    }

    private void autoAddPlugins() {
        PluginUtils.setActivity();
        PluginUtils.addInitPlugins(plugins);
    }

    private void initSdkJsonConfig() {
        // If parsing yields null, that null is still stored in SdkPlatform and only a warning is
        // logged.
        String content = AssetsUtils.getStringContent("sdk_config.json");
        SdkPlatformListBean sdkPlatformListBean = JsonUtils.jsonToObj(content, new TypeToken<SdkPlatformListBean>() {
        });
        SdkPlatform.setSdkPlatformListBean(sdkPlatformListBean);
        if (sdkPlatformListBean != null) {
            StringBuilder stringBuilder = new StringBuilder("Plugins in apk: ");
            for (SdkPlatformListBean.SdkPlatformBean bean : sdkPlatformListBean.list) {
                stringBuilder.append(bean.name + " | ");
            }
            LogUtils.d(stringBuilder.toString());
        } else {
            LogUtils.w("Plugins config was not read.");
        }
    }

    /**
     * 排序所有插件，按照优先级的高低，编号越小优先级越高，然后依次运行
     */
    private void sortPlugins() {
        Collections.sort(plugins, new Comparator<IInitPlugin>() {
            @Override
            public int compare(IInitPlugin o1, IInitPlugin o2) {
                // A lower number runs first, e.g. priority 0 before 1.
                return o1.getPriority() - o2.getPriority();
            }
        });

        // Each plugin runs in its own try block, so an exception in one is logged and the rest
        // still run.
        for (IInitPlugin plugin : plugins) {
            try {
                plugin.run();
            } catch (Exception e) {
                String msg = "Plugin init err: " + e.getMessage();
                LogUtils.e(msg);
                PiLog.piError(msg);
                e.printStackTrace();
            }
        }
    }
}
