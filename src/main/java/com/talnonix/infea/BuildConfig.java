package com.talnonix.infea;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnonix.growshopmania";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "growshop_mania";
  public static final int VERSION_CODE = 394;
  public static final String VERSION_NAME = "3.94";
}
