package io.dcloud.uniappxv;

/**
 * Declares no methods, so implementing it adds no behaviour beyond the type.
 */
public interface UniNativeMarker {
}
