package cn.m4399.operate;

/**
 * The chain a request runs through, handed along from one interceptor to the next.
 */
public class InterceptorChain {
}
