package com.garvonia.wificonnect.helpers;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
