package cn.m4399.operate;

/**
 * Loads the data of an ActivityTask2 and hands the result to the callback.
 */
public interface DataSource<T> {
    void fetch(ResponseCallback<T> callback);
}
