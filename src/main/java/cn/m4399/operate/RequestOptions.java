package cn.m4399.operate;

/**
 * The options a request carries through the interceptors and into the tasks run for it.
 */
public class RequestOptions {
}
