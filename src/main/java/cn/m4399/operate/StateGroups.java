package cn.m4399.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The card channels (see CardPayHandler's rules): their money is a list of card values.
 */
public class StateGroups {
    private static final Set<String> CARDS =
            new HashSet<>(Arrays.asList("160", "161", "162", "163", "222"));

    public static boolean isSupportedChannel(String id) {
        return CARDS.contains(id);
    }
}
