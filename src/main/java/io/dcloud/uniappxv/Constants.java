/*
 * Empty final class that declares no fields, methods or constructors.
 */
package io.dcloud.uniappxv;

public final class Constants {
}
