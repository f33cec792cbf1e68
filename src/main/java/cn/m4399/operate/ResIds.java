package cn.m4399.operate;

/**
 * Another name of {@link ResourceIds}, used by some callers.
 */
public class ResIds extends ResourceIds {
}
