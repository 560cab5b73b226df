package io.snappy.snappyrewards;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.snappy.snappyrewards";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "north_america";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.8.21";
}
