/*
 * Collects a stats event as a string map, preset with traceKey "onekey", and sends it through
 * StatsReporter. setAction and setFilter fill fields and return the event for chaining. report
 * sends the map as is; finish first adds "tc", the milliseconds since start. Without a prior
 * start, startTime is 0 and tc holds the time since the epoch.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class StatEvent {

    // Action
    public static final String PRE_LOGIN = "pre_login";
    public static final String CHECK_PHONE = "check_phone";
    public static final String LOGIN = "login";

    private long startTime;
    private final Map<String, String> params = new HashMap<>();

    public StatEvent() {
        params.put("traceKey", "onekey");
    }

    public StatEvent setAction(String action) {
        params.put("action", action);

        return this;
    }

    public StatEvent setFilter(String type, String key, String value) {
        // For example, type "a", key "b" and value "c" give "a:b:c". A later call replaces the
        // earlier filter.
        final String filter = type + ":" + key + ":" + value;
        params.put("filter", filter);

        return this;
    }

    public void report() {
        StatsReporter.report(params);
    }

    public StatEvent start() {
        startTime = System.currentTimeMillis();

        return this;
    }

    public void finish() {
        final long duration = System.currentTimeMillis() - startTime;
        // The duration is stored as a decimal string, like every other value in the map.
        params.put("tc", String.valueOf(duration));

        StatsReporter.report(params);
    }
}
