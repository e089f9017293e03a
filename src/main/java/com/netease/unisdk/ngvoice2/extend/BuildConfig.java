package com.netease.unisdk.ngvoice2.extend;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.example.unisdk_ngvoice";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION = "1.4.4";
  public static final int VERSION_CODE = 144;
  public static final String VERSION_NAME = "1.4.4";
}
