package io.dcloud.uniappxv;

/**
 * The app build's settings, as the Android build generates them: the script components, hooks and
 * providers that HostEngine registers at start (none in this build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.dcloud.uniappxv";
    public static final String BUILD_TYPE = "release";
    /** JSON array of {delegateClass, method?}. */
    public static final String UTSComponents = "[]";
    public static final String[] UTSHooksClassArray = {};
    /** JSON array of {service, name, class}. */
    public static final String UTSRegisterProviders = "[]";
}
