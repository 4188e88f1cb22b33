package com.altavan.ai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.altavan.ai";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "0.2.18-development";
    public static final String EXPECTED_WEB_BUILD = "0.2.0-ai-preview-20261117140021-b52176fd";
}
