package cn.m4399.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Groups of pay channel ids.
 */
public class ChannelGroups {
    /**
     * The channels this SDK can pay with (see OrderPayAction).
     */
    private static final Set<String> SUPPORTED =
            new HashSet<>(Arrays.asList("0", "39", "54", "55", "77", "126", "136", "160", "222"));
    /**
     * The channels that open another app, so the result page asks again when the user comes back.
     */
    private static final Set<String> LEGACY = new HashSet<>(Arrays.asList("39", "54", "55"));

    public static boolean isSupportedChannel(String id) {
        return SUPPORTED.contains(id);
    }

    /**
     * Card channels: no coupon applies to them.
     */
    public static boolean isMtChannel(String id) {
        return StateGroups.isSupportedChannel(id);
    }

    public static boolean isLegacyChannel(String id) {
        return LEGACY.contains(id);
    }
}
