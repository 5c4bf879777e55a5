package com.zensanex.dailyprogress;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zensanex.dailyprogress";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.6.1";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/update.json";
}
