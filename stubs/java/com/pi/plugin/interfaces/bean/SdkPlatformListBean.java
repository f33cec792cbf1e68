// Stand-in of the pi plug-in host: sdk_config.json, {"list":[{"name","features":[{"name","config":[{"key","value"}]}]}]}.
package com.pi.plugin.interfaces.bean;

import java.util.List;

public class SdkPlatformListBean {
    public List<SdkPlatformBean> list;

    public SdkPlatformBean getSdkPlatformBean(String name) {
        for (SdkPlatformBean bean : list) {
            if (bean.name.equals(name)) {
                return bean;
            }
        }
        return null;
    }

    public static class SdkPlatformBean {
        public String name;
        public List<FeatureBean> features;

        public FeatureBean getFeatures(String name) {
            for (FeatureBean feature : features) {
                if (feature.name.equals(name)) {
                    return feature;
                }
            }
            return null;
        }
    }

    public static class FeatureBean {
        public String name;
        public List<ConfigBean> config;

        public ConfigBean getConfig(String key) {
            for (ConfigBean item : config) {
                if (item.key.equals(key)) {
                    return item;
                }
            }
            return null;
        }
    }

    public static class ConfigBean {
        public String key;
        public String value;
    }
}
