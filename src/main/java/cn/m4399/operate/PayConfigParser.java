package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Turns the "pay_config" object of a response into a list of supported pay channels ordered by
 * rank, and reads a perm_num count that defaults to 3.
 */
public class PayConfigParser implements ResponseParser {
    private static final int DEFAULT_PERM_NUM = 3;

    final List<PayChannel> payItems = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return code == 200 && response.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject response) {
        JSONObject payConfig = response.optJSONObject("pay_config");
        if (payConfig != null) {
            Iterator<String> iterator = payConfig.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject item = payConfig.optJSONObject(key);
                // Keys not known to ChannelGroups, or whose value is not a JSON object, are
                // dropped silently.
                if (ChannelGroups.isSupportedChannel(key) && item != null) {
                    payItems.add(new PayChannel(key, item));
                }
            }

            // Ascending rank, so a lower rank comes first; the sort is stable, so equal ranks keep
            // the key iteration order.
            Collections.sort(payItems, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel lhs, PayChannel rhs) {
                    return lhs.rank - rhs.rank;
                }
            });
        }

        // Read even when pay_config is absent.
        permNum = response.optInt("perm_num", DEFAULT_PERM_NUM);
    }
}
