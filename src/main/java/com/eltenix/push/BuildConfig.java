package com.eltenix.push;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.eltenix.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionUnity";
  public static final String VERSION_NAME = "2.1.4";
  public static final String FLAVOR_default = "production";
  public static final String FLAVOR_platform = "unity";
  public static final String ENGINE = "Unity";
  // Fields from the variant
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
