/*
 * Process-wide mutable device details: model and brand start as "unknown", and the debuggable flag
 * starts false.
 */
package io.dcloud.uniappxv;

public abstract class DeviceInfo2 {
    public static String deviceModel = "unknown";
    public static String deviceBrand = "unknown";
    public static boolean isDebuggable;
}
