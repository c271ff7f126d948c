package com.garbezo.openitemcore;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.garbezo.openitemcore";
  public static final String BUILD_TYPE = "debug";
}
