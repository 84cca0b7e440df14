package com.dralevia.readysendgo;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dralevia.readysendgo";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0.7";
    public static final boolean AUTO_SMS = true;
}
