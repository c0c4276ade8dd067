package com.meldelia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldelia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.5.0";
  public static final int VERSION_CODE = 35;
  public static final String CALLGUARD_GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
