package cn.m4399.operate;

/**
 * Loads the data of an ActivityTask2; each fetch answers the callback once.
 */
public interface DataSource<T> {
    void fetch(ResponseCallback<T> callback);
}
