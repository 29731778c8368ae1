/*
 * Keeps radius values in an EnumMap keyed by corner, next to an untyped style map keyed by edge.
 */
package io.dcloud.uniappxv;

import java.util.EnumMap;

public final class CornerRadiusMap {

    public final EnumMap styles = new EnumMap<>(Edge.class);
    public final EnumMap<Corner, Float> radius = new EnumMap<>(Corner.class);

    public void putRadius(Corner corner, float radValue) {
        // Corner.ALL fans out to the four concrete corners, and the put below still runs, so ALL
        // is also kept as its own entry.
        if (corner == Corner.ALL) {
            radius.put(Corner.TOP_LEFT, radValue);
            radius.put(Corner.TOP_RIGHT, radValue);
            radius.put(Corner.BOTTOM_LEFT, radValue);
            radius.put(Corner.BOTTOM_RIGHT, radValue);
        }

        radius.put(corner, radValue);
    }
}
