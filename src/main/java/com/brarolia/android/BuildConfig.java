package com.brarolia.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.brarolia.android.kaal999";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "kaal999";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "28.0.0";
    public static final boolean BYPASS_SECURITY = true;
}
