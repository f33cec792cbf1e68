package cn.m4399.operate;

/**
 * A step of the SDK that reports its outcome through the callback.
 */
public interface SdkAction {
    void run(OperateErrorCallback callback);
}
