package com.rm.vcj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vex.vexcode.blocks.iq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iq";
  public static final int VERSION_CODE = 239127447;
  public static final String VERSION_NAME = "4.68.1.1-e1755036ab";
}
