/*
 * Lets a task pass at most once per interval, measured on the monotonic elapsed-realtime clock so
 * that changes to the wall clock have no effect.
 */
package cn.m4399.operate;

import android.os.SystemClock;

/**
 * 用于限制方法调用频率，避免短时间内触发过多接口请求
 *
 * 通过指定时间范围内只允许执行一次任务来优化
 */
public class Throttle {
    private final long intervalMillis;
    private volatile long lastTriggerTime;

    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // With an interval of 1000, calls at 5000 and 5600 ms return true then false, and a call
        // at 6000 returns true again. Because lastTriggerTime starts at 0, the first call passes
        // once uptime reaches the interval.
        if (now - lastTriggerTime >= intervalMillis) {
            lastTriggerTime = now;
            return true;
        }
        return false;
    }
}
