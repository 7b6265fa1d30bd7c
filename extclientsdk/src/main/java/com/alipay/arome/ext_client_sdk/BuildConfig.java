package com.alipay.arome.ext_client_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.alipay.arome.ext_client_sdk";
  public static final String BUILD_TYPE = "debug";
}
