package com.evsavex.titanquest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evsavex.titanquest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleAllApis";
  public static final int VERSION_CODE = 101134;
  public static final String VERSION_NAME = "1.0.19";
  // Fields from product flavor: google
  public static final String FLAVOR_product = "google";
  // Fields from product flavor: allApis
  public static final String FLAVOR_abi = "allApis";
  // Fields from default config.
  public static final long MAIN_FILE_SIZE = 1352929976L;
  public static final long PATCH_FILE_SIZE = 79692393L;
  public static final int MAIN_VERSION = 101113;
  public static final int PATCH_VERSION = 101134;
}
