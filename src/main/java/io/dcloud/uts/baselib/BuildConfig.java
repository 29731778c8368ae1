package io.dcloud.uts.baselib;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final boolean IS_DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.dcloud.uts.baselib";
    public static final String BUILD_TYPE = "release";
}
