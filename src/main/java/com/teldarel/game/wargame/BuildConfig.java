package com.teldarel.game.wargame;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.teldarel.game.wargame";
  public static final String BUILD_TYPE = "debug";
}
