package cn.m4399.operate.provider;

/**
 * Marks the SDK's result callbacks that report an operate code.
 */
public interface OperateCode {
}
