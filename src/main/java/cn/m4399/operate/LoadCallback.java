/*
 * Receives start, progress, error and success notifications for a load that produces a T.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public interface LoadCallback<T> {

  void onStart();

  void onProgress(float loaded);

  void onError(@NonNull Throwable exception);

  void onSuccess(@NonNull T data);
}
