package cn.m4399.operate;

/**
 * The base of an operation that carries no data of its own.
 */
public abstract class BaseOperation {
}
