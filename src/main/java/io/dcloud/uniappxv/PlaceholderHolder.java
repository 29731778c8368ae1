/*
 * Empty final class with no members, state or behavior.
 */
package io.dcloud.uniappxv;

public final class PlaceholderHolder {
}
