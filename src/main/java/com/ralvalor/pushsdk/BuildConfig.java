package com.ralvalor.pushsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ralvalor.pushsdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2107000026;
  public static final String VERSION_NAME = "3.0.5.0426";
  // Fields from build type: debug
  public static final int LOG_LEVEL = 2;
  public static final boolean LOG_MINIF = false;
}
