package cn.m4399.operate;

/**
 * Result of a one-key login step: code 0 is success, any other code comes with its reason.
 */
public interface InitCallback {
    void onResult(long code, String msg);
}
