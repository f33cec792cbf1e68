package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * Events of one video edit task, on the main thread: start, progress as a 0–1 fraction, and the
 * end with its success and a message.
 */
public interface TaskListener {

    void onStart();

    void onProgress(float progress);

    void onFinished(boolean success, @Nullable String message);
}
