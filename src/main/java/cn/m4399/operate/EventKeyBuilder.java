package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkCore;

/**
 * Build the key to save or call some actions.
 */
public class EventKeyBuilder {
    StringBuilder builder;

    public EventKeyBuilder() {
        String key = ResourceIds.formatString(
                ResourceIds.getStringId("m4399_ope_action_game_key_name"),
                SdkCore.getInstance().getLaunchInfo().basic.gameName,
                SdkCore.getInstance().getLaunchInfo().appId);
        // Every key starts with "sdk" followed by the formatted game name and app key. The account
        // callback and launch info must already be available.
        builder = new StringBuilder("sdk").append(key);
    }

    public EventKeyBuilder addPart(String part) {
        builder.append("-").append(part);
        return this;
    }

    /**
     * Add a param. For example, to save the selected channels, -pay[selected=UnionCpay]
     *
     * @param type the type of param
     * @param k    the id of param
     * @param v    the value of param
     */
    public EventKeyBuilder addParam(String type, String k, String v) {
        // Parts are not escaped. Values containing '-', '[', ']', '=' or '&' make the key
        // ambiguous.
        builder.append("-").append(type).append("[").append(k).append("=").append(v).append("]");
        return this;
    }

    /**
     * Add params. For example, to save the selected key and value, such as,
     * -pay[selectedId=UnionCpay&selectedTab=1]
     *
     * @param type the type of params
     * @param kvs  the key-value map
     */
    public EventKeyBuilder addParams(String type, Map<String, String> kvs) {
        builder.append("-").append(type).append("[");

        boolean first = true;
        // The order follows the map's iteration order, so use an ordered map for stable keys. An
        // empty map yields "-type[]".
        for (Map.Entry<String, String> object : kvs.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            builder.append(object.getKey()).append("=").append(object.getValue());
        }
        builder.append("]");

        return this;
    }

    public String build() {
        return builder.toString();
    }
}
