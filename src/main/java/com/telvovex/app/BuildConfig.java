package com.telvovex.app;

public final class BuildConfig {
    public static final String APP_API_BASE_URL = "https://api-host.example/api/";
    public static final String APP_SERVER_BASE_URL = "https://api-host.example/";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    public static final String JPUSH_APP_KEY = "";

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telvovex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 124;
    public static final String VERSION_NAME = "1.2.4";
}
