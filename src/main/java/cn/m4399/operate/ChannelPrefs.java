/*
 * Keeps two preference strings: the pay channel last chosen and a record of which WeChat channels
 * ("54", "55") the pay config offered at the previous refresh. refreshChannel compares that record
 * with the current config, may clear the remembered channel, and then overwrites the record.
 * getLatestChannel reads whatever value is left after that clearing.
 */
package cn.m4399.operate;

public class ChannelPrefs {
    private static final String latestChannelKey = "PayPref.KEY_LATEST_CHANNEL";
    private static final String wechatChannelKey = "PayPref.KEY_WECHAT_CHANNEL";

    private static String getWechatChannel() {
        return PreferenceHelper.readString(wechatChannelKey, "");
    }

    public static String getLatestChannel(String defChannel) {
        return PreferenceHelper.readString(latestChannelKey, defChannel);
    }

    /**
     * 记住的通道为 "54" 时，如果可用的微信通道（"54"、"55"）与上次记录的不同，清除记住的通道，
     * 然后记录当前可用的微信通道。
     */
    public static void refreshChannel(PayConfig payConfig) {
        final String memoChannel = getLatestChannel("");
        final String prevWechat = getWechatChannel();
        final boolean hasWechatH5 = payConfig.findChannel("54") != null;
        final boolean hasWechatMp = payConfig.findChannel("55") != null;

        Logger.verbose("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);

        // Clears only when the record held "54" alone and both channels are now offered.
        if ("54".equals(memoChannel) && "54".equals(prevWechat) && hasWechatH5 && hasWechatMp) {
            saveLatestChannel("");
        }

        // Clears when the record held both and only "54" remains; any other change, such as losing
        // "54", keeps the remembered channel.
        if ("54".equals(memoChannel) && "5455".equals(prevWechat) && hasWechatH5 && !hasWechatMp) {
            saveLatestChannel("");
        }

        // Runs after both checks, because they compare against the record from the previous
        // refresh.
        saveWechatChannel(hasWechatH5, hasWechatMp);
        Logger.verbose("*** currChannel: %s currWechat: %s", getLatestChannel(""), getWechatChannel());
    }

    private static void saveWechatChannel(boolean hasWechatH5, boolean hasWechatMp) {
        // Encodes the offered channels as "5455", "54" or "55", or as empty when neither is
        // offered.
        String val = "";
        if (hasWechatH5 && hasWechatMp) {
            val = "5455";
        } else if (hasWechatH5) {
            val = "54";
        } else if (hasWechatMp) {
            val = "55";
        }
        PreferenceHelper.writeString(wechatChannelKey, val);
    }

    public static void saveLatestChannel(String channel) {
        Logger.verbose("--- save channel: %s", channel);
        PreferenceHelper.writeString(latestChannelKey, channel);
    }
}
