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
        ActionEvent event = new ActionEvent();
        event.params.put("action", action);
        if (order != null) {
            event.params.put("uid", order.uid);
            event.params.put("orderNo", order.orderNo);
        }
        return event;
    }

    ActionEvent addParams(Map<String, String> more) {
        params.putAll(more);
        return this;
    }

    ActionEvent addResult(Result<?> result) {
        params.put("code", String.valueOf(result.getCode()));
        params.put("message", result.getMessage());
        return this;
    }

    void report() {
        params.put("time", String.valueOf(System.currentTimeMillis()));
        StatsReporter.report(params);
    }

    /**
     * Reports the start of a step; its end is reported with the step's result.
     */
    void reportStart() {
        params.put("stage", "start");
        report();
    }
}
