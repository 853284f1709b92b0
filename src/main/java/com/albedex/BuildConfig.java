package com.albedex;

/**
 * 构建配置常量
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.albedex";
  public static final String BUILD_TYPE = "release";
  /**
   * SDK调试模式开关
   */
  public static final boolean SDK_DEBUG_MODE = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 144;
  public static final String VERSION_NAME = "1.4.4";
}
