/*
 * Callback invoked when a task is done; it carries no result or error.
 */
package cn.m4399.operate;

public interface TaskCallback {

    void onDone();
}
