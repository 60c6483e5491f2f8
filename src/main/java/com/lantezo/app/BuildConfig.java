package com.lantezo.app;

/**
 * BuildConfig：构建参数。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.lantezo.app.dev.debug";
    public static final String FLAVOR = "dev";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "1.3.6-dev-debug";
    /** 后端地址。 */
    public static final String SERVER_BASE_URL = "https://chat-backend.example";

    /** 是否允许明文 WS/HTTP。 */
    public static final boolean ALLOW_INSECURE_WS = true;
}
