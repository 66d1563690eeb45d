package com.valviria.global;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.valviria.global";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 43051;

  public static final String VERSION_NAME = "4.9.0";
}
