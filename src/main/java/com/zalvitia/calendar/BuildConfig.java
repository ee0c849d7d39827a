package com.zalvitia.calendar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvitia.calendar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.7.1";
  public static final int VERSION_CODE = 33;
  public static final String UPDATE_URL = "";
}
