package cn.m4399.operate;

/**
 * The handler a ProfileCallback is handed.
 */
public class ProfileHandler {
}
