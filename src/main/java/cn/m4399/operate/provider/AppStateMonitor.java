/*
 * Tracks whether the app is in the foreground by polling on a background timer and reporting the
 * result on the main thread. start() announces launch and schedules a single-threaded fixed-rate
 * job. Each run checks foreground status and posts it to a main-looper Handler. The handler's
 * callback updates the shared active flag and the accumulated active seconds, fires a state change
 * on each transition, then notifies every tick listener. The nested abstract task classes are tick
 * listeners that carry a threshold for subclasses to compare against.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppStateMonitor {

    private static final int MSG_TICK = 0xff;
    /**
     * Copy-on-write lists let dispatch iterate a snapshot, so a listener may add or remove
     * listeners, including itself, from inside its callback.
     */
    private final CopyOnWriteArrayList<TickListener> tickListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AppStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Both the polling period in seconds and the number of seconds credited per tick.
     */
    private final long intervalSecs;
    private final long startTime;
    private final Handler handler;
    private ScheduledFuture<?> tickFuture;
    private boolean started;
    /**
     * Foreground seconds, counted in whole or half intervals; written only by the main-thread
     * handler.
     */
    private long activeTime;
    private boolean active;

    public AppStateMonitor(long interval) {
        startTime = SystemClock.elapsedRealtime();
        // Ticks are polled on an executor thread but delivered through this main-looper handler,
        // so listeners and the counters run on the main thread.
        handler = new Handler(Looper.getMainLooper(), new ForegroundHandler());
        this.intervalSecs = interval;
    }

    private void dispatchState(AppState state) {
        for (AppStateListener stateListener : stateListeners) {
            stateListener.onAppStateChanged(state);
        }
    }

    private void dispatchTick(boolean foreground) {
        // Elapsed seconds since construction, truncated: 125400 ms after creation gives 125.
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        elapsedTime /= 1000;
        for (TickListener listener : tickListeners) {
            listener.onTick(foreground, activeTime, elapsedTime, intervalSecs);
        }
    }

    public void stopTicking() {
        if (null != tickFuture) {
            // Cancelling with interruption stops future polls; started stays true, so a later
            // start() call does nothing.
            tickFuture.cancel(true);
        }
    }

    /**
     * initDelay is in seconds, and repeated calls are ignored once started is set.
     */
    public void start(long initDelay) {
        if (!started) {
            dispatchState(AppState.APP_DID_FINISH_LAUNCHING);
            // The app is assumed to be in the foreground at launch, so the first poll reports a
            // transition only if it finds the app in the background.
            active = true;
            tickFuture = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(
                    new ActiveChecker(), initDelay, intervalSecs, TimeUnit.SECONDS);
            started = true;
        }
    }

    public void addStateListener(AppStateListener listener) {
        stateListeners.add(listener);
    }

    public void addTickListener(TickListener task) {
        tickListeners.add(task);
    }

    public void startImmediately() {
        start(0);
    }

    public void removeTickListener(TickListener task) {
        tickListeners.remove(task);
    }

    public boolean isActive() {
        return active;
    }

    public enum AppState {
        APP_DID_FINISH_LAUNCHING, APP_WILL_RESIGN_ACTIVE, APP_DID_BECOME_ACTIVE
    }

    private class ActiveChecker implements Runnable {
        @Override
        public void run() {
            boolean isForeground = AppUtils.isInForeground();
            // The foreground check runs on the executor thread, and its result is boxed into the
            // message for the handler.
            handler.obtainMessage(MSG_TICK, isForeground).sendToTarget();
        }
    }

    public interface AppStateListener {
        void onAppStateChanged(AppState appState);
    }

    public interface TickListener {
        void onTick(boolean foreground, long activeSecs, long elapsedSecs, long intervalSecs);
    }

    private class ForegroundHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            boolean isForeground = (boolean) msg.obj;

            if (isForeground != active) {
                // The switch happened somewhere within the last interval, so half of it is
                // credited: with a 60-second interval, a transition adds 30 seconds.
                activeTime += intervalSecs / 2;
                dispatchState(isForeground ?
                        AppState.APP_DID_BECOME_ACTIVE :
                        AppState.APP_WILL_RESIGN_ACTIVE);
                active = isForeground;
            } else if (isForeground) {
                // The app stayed in the foreground since the last poll, so the whole interval
                // counts.
                activeTime += intervalSecs;
            }

            dispatchTick(isForeground);

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    }

    /**
     * Tick listener with a fixed threshold in seconds; subclasses decide in onTick what to compare
     * it against.
     */
    public abstract static class AbsoluteConditionTask implements TickListener {
        protected final long threshold;

        public AbsoluteConditionTask(long targetSecs) {
            this.threshold = targetSecs;
        }

        /**
         * Adds this task to the session obtained from SdkCore, so it receives ticks only after
         * register is called.
         */
        protected final void register() {
            SdkCore.getInstance().getSession().addTickListener(this);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), threshold);
        }
    }

    public abstract static class RelativeConditionTask implements TickListener {

        protected final long threshold;
        /**
         * Starting active-second count, zero unless the two-argument constructor supplies one.
         */
        protected long activeSecs;

        public RelativeConditionTask(long id) {
            this(id, 0);
        }

        /**
         * The id argument is stored as the threshold.
         */
        public RelativeConditionTask(long id, long activeTime) {
            this.threshold = id;
            this.activeSecs = activeTime;
        }

        protected final void register() {
            SdkCore.getInstance().getSession().addTickListener(this);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA, "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), threshold, activeSecs);
        }
    }

    public abstract static class ConditionTask implements TickListener {

        protected final long threshold;
        /**
         * Not assigned in this class; it is left for subclasses to set.
         */
        protected long elapsedSecs;

        public ConditionTask(long id) {
            this.threshold = id;
        }
    }
}
