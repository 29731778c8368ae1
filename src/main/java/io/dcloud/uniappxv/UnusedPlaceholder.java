package io.dcloud.uniappxv;

/**
 * Empty final class with no fields, methods or declared constructor.
 */
public final class UnusedPlaceholder {
}
