package com.garnodex.lgcontroller;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.garnodex.lgcontroller";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 4;
    public final static String VERSION_NAME = "1.3";
}
