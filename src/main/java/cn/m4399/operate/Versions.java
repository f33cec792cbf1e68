/*
 * Holds build constants: an integer version code, several version strings and the build type name.
 */
package cn.m4399.operate;

public final class Versions {
    public static final int VERSION_CODE = 100;
    public static final String VERSION_6_1_1 = "6.1.1";
    public static final String VERSION_2_9_0 = "2.9.0";
    public static final String VERSION_5_9_6 = "5.9.6";
    public static final String VERSION_4_5_9 = "4.5.9";

    public static final String BUILD_TYPE = "release";
}
