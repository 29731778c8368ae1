package io.dcloud.uniappxv;

/**
 * Marker interface that declares no members.
 */
public interface ExtraMarker {
}
