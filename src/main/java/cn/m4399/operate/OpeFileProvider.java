package cn.m4399.operate;

/**
 * 继承provider全命名
 */
public class OpeFileProvider extends u3007oO.u3007O.u3007O8.u3007o0u3007o0_2 {}
