package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.result.Result;

/**
 * A face verification step sent to the stats endpoint, tagged with its work order.
 */
class ActionEvent {
    private final Map<String, String> params = new HashMap<>();

    static ActionEvent of(String action, WorkOrder order) {
        ActionEvent event = new ActionEvent().put("action", action);
        if (order != null) {
            event.put("uid", order.uid).put("orderNo", order.orderNo);
        }
        return event;
    }

    /**
     * A null value is sent as an empty one.
     */
    private ActionEvent put(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    ActionEvent addParams(Map<String, String> more) {
        for (Map.Entry<String, String> entry : more.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    ActionEvent addResult(Result<?> result) {
        return put("code", String.valueOf(result.getCode())).put("message", result.getMessage());
    }

    void report() {
        put("time", String.valueOf(System.currentTimeMillis()));
        StatsReporter.report(params);
    }

    /**
     * Reports the start of a step; its end is reported with the step's result.
     */
    void reportStart() {
        put("stage", "start");
        report();
    }
}
