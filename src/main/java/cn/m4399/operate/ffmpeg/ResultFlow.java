package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.Observable;
import java.util.Observer;

/**
 * Tracks the loader's state and hands its outcome to waiting callbacks.
 */
public class ResultFlow {

    private final FfmpegLoader helper;
    private final StateObservable state = new StateObservable();

    /**
     * Building a ResultFlow starts the loader at once. Callers may attach before or after it
     * finishes.
     */
    public ResultFlow(@NonNull Activity hostActivity) {
        helper = new FfmpegLoader(hostActivity, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Any result that is not a success, not only an explicit error, becomes FAILURE.
                state.setState(result.isSuccess() ? FlowState.SUCCESS : FlowState.FAILURE);
            }
        });
        // Start waiting work.
        start();
    }

    private void start() {
        state.setState(FlowState.STARTED);
        helper.start();
    }

    /**
     * Wait results and show loading dialog.
     *
     * @param callback Callback will handle the result.
     */
    public void awaitResult(@NonNull ResponseCallback<Void> callback) {
        awaitResult(true, callback);
    }

    /**
     * Wait for results and set whether to show loading dialog or not.
     *
     * @param showProgress Whether to show loading dialog.
     * @param callback     Callback will handle the result.
     */
    public void awaitResult(final boolean showProgress, @NonNull final ResponseCallback<Void> callback) {
        if (showProgress) {
            helper.showLoadingDialog();
        }
        // The observer sees every later state change but calls back only on SUCCESS or FAILURE. It
        // is never removed, so each terminal state reaches it.
        state.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                FlowState state = ResultFlow.this.state.getState();
                if (state == FlowState.SUCCESS || state == FlowState.FAILURE) {
                    if (showProgress) {
                        helper.dismissProgress();
                    }
                    // Handle the result.
                    callback.onResult(state == FlowState.SUCCESS ? Result.SUCCESS
                            : Result.FAILED);
                }
            }
        });
    }

    private static class StateObservable extends Observable {
        private FlowState state = FlowState.NOT_START;

        public synchronized FlowState getState() {
            return state;
        }

        public synchronized void setState(@NonNull FlowState newState) {
            state = newState;
            setChanged();
            // Without setChanged, notifyObservers does nothing. Observers run on the thread that
            // calls setState.
            notifyObservers(newState);
        }

        /**
         * Both methods hold the same lock, so no setState can slip in between adding an observer
         * and replaying the state to it.
         */
        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Notify current state.
            o.update(this, state);
        }
    }

    private enum FlowState {
        NOT_START, STARTED, FAILURE, SUCCESS
    }
}
