package com.sysavo.guitartab;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sysavo.guitartab";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 99720;
  public static final String VERSION_NAME = "V20.08.0511";
}
