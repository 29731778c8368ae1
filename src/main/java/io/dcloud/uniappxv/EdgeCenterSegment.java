/*
 * Immutable value that holds a segment's start point, its direction components and its length,
 * with value-based equality, hashing and a readable string form.
 */
package io.dcloud.uniappxv;

public final class EdgeCenterSegment {
    /**
     * Start point of the segment. Length is passed in separately and is never derived from deltaX
     * and deltaY.
     */
    public final float startX;
    public final float startY;
    public final float deltaX;
    public final float deltaY;
    public final float length;

    public EdgeCenterSegment(float startX, float startY, float deltaX, float deltaY, float length) {
        this.startX = startX;
        this.startY = startY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EdgeCenterSegment)) return false;
        EdgeCenterSegment that = (EdgeCenterSegment) o;
        // Float.compare is used rather than ==, so NaN fields count as equal and 0.0f differs from
        // -0.0f, which keeps equals consistent with Float.hashCode.
        if (Float.compare(startX, that.startX) != 0) return false;
        if (Float.compare(startY, that.startY) != 0) return false;
        if (Float.compare(deltaX, that.deltaX) != 0) return false;
        if (Float.compare(deltaY, that.deltaY) != 0) return false;
        return Float.compare(length, that.length) == 0;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over all five fields, so segments that are equal produce the same
        // hash.
        int result = Float.hashCode(startX);
        result = 31 * result + Float.hashCode(startY);
        result = 31 * result + Float.hashCode(deltaX);
        result = 31 * result + Float.hashCode(deltaY);
        result = 31 * result + Float.hashCode(length);
        return result;
    }

    @Override
    public String toString() {
        return "EdgeCenterSegment(startX=" + startX + ", startY=" + startY + ", deltaX=" + deltaX + ", deltaY=" + deltaY + ", length=" + length + ")";
    }
}
