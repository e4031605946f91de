package com.galdalio.iris;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galdalio.iris";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.4";
  public static final int VERSION_CODE = 26;
}
