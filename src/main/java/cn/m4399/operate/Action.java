/*
 * Defines a hook that callers invoke only for its side effects.
 */
package cn.m4399.operate;

/** 执行一个无入参、无返回值的操作。 */
public interface Action {
    void run();
}
