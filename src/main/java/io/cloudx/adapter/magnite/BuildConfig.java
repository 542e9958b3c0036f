package io.cloudx.adapter.magnite;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.magnite";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION_NAME = "3.2.0";
  public static final String MAGNITE_SDK_VERSION_NAME = "0.0.14";
}
