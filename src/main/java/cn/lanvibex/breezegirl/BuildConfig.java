package cn.lanvibex.breezegirl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.lanvibex.breezegirl.aligames";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uc9you";
  public static final int VERSION_CODE = 242;
  public static final String VERSION_NAME = "1.412.9.340";
}
