/*
 * Builds a GET request to a fixed stats URL carrying the given parameters and executes it
 * silently, returning nothing.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.support.network.ApiRequest;

public class StatsReporter {
    private static final String STATS_URL = "https://stats.example/8010/o.jpg";

    public static void report(Map<String, String> params) {
        ApiRequest.get().setUrl(STATS_URL)
                .addParams(params)
                .executeSilently();
    }
}
