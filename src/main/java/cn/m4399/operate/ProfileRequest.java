package cn.m4399.operate;

/**
 * The request a ProfileCallback is handed.
 */
public class ProfileRequest {
}
