package com.lanrolia;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
