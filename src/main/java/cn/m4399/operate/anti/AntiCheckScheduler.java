/*
 * Polls, through a UI handler, whether the SDK still needs a refresh, and reports the opposite to
 * an AntiDisplayCallback; start posts the check and stop cancels everything on the handler.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.provider.SdkCore;

class AntiCheckScheduler {
    private static final int checkIntervalSeconds = 5;
    private final UiHandler2 handler = new UiHandler2();
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // needsRefresh() true is reported as false, and false as true.
            AntiCheckScheduler.this.listener.onFocusChanged(!SdkCore.getInstance().needsRefresh());
        }
    };
    private final AntiDisplayCallback listener;

    AntiCheckScheduler(AntiDisplayCallback listener) {
        this.listener = listener;
    }

    void stop() {
        this.handler.cancelAll();
    }

    void start() {
        // The delay is 5000 ms, written as a literal, not derived from checkIntervalSeconds.
        this.handler.postDelayedForever(this.checkTask, 5000L);
    }
}
