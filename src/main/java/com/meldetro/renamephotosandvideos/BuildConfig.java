package com.meldetro.renamephotosandvideos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldetro.renamephotosandvideos.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.12.0-pro";
}
