package com.dalneren.audio.audioconverter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.dalneren.audio.audioconverter";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.5";

  public static final int VERSION_CODE = 6;

  public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
