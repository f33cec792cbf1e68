package cn.m4399.operate;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "cn.m4399.fv";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.1-SNAPSHOT";
}
