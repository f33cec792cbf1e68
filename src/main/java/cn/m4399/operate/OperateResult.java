package cn.m4399.operate;

/**
 * What an OperateCallback of the one-key login page is handed when it completes.
 */
public class OperateResult {
}
