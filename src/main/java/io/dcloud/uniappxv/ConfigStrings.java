/*
 * Holds two shared, mutable language strings, both starting out empty.
 */
package io.dcloud.uniappxv;

public abstract class ConfigStrings {
    public static String osLanguage = "";
    public static String appLanguage = "";
}
