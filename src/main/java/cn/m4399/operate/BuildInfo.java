/*
 * Compile-time constants describing this build: build type, version name and code, package name
 * and debug flag.
 */
package cn.m4399.operate;

/**
 * 整个项目构建出来的参数
 */

public final class BuildInfo {

    /**
     * 打包类型
     */
    public static final String BUILD_TYPE = "release";

    /**
     * 版本名
     */
    public static final String VERSION_NAME = "3.14.4";

    /**
     * Numeric version that goes with VERSION_NAME.
     */
    public static final int VERSION_CODE = 574;
    /**
     * app包名
     */
    public static final String PACKAGE_NAME = "cn.m4399.operate";
    /**
     * 是否是debug类型
     */
    public static final boolean DEBUG = false;
}
