package cn.m4399.operate;

/**
 * 继承provider全命名
 */
public class OpeFileProvider extends androidx.core.content.FileProvider {}
