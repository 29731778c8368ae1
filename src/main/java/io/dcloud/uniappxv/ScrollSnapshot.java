/*
 * Immutable record of scroll position, scroll extent and the latest deltas on both axes. Equality,
 * hashing and the text form all cover all six floats.
 */
package io.dcloud.uniappxv;

public final class ScrollSnapshot {
    public final float scrollTop;
    public final float scrollLeft;
    public final float scrollHeight;
    public final float scrollWidth;
    public final float deltaY;
    public final float deltaX;

    public ScrollSnapshot(final float scrollTop, final float scrollLeft, final float scrollHeight, final float scrollWidth, final float deltaY, final float deltaX) {
        super();
        this.scrollTop = scrollTop;
        this.scrollLeft = scrollLeft;
        this.scrollHeight = scrollHeight;
        this.scrollWidth = scrollWidth;
        this.deltaY = deltaY;
        this.deltaX = deltaX;
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ScrollSnapshot)) {
            return false;
        }
        ScrollSnapshot snapshot = (ScrollSnapshot) other;
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which keeps equals
        // consistent with the Float-based hashCode.
        if(Float.compare(this.scrollTop, snapshot.scrollTop) != 0) {
            return false;
        }
        if(Float.compare(this.scrollLeft, snapshot.scrollLeft) != 0) {
            return false;
        }
        if(Float.compare(this.scrollHeight, snapshot.scrollHeight) != 0) {
            return false;
        }
        if(Float.compare(this.scrollWidth, snapshot.scrollWidth) != 0) {
            return false;
        }
        if(Float.compare(this.deltaY, snapshot.deltaY) != 0) {
            return false;
        }
        return Float.compare(this.deltaX, snapshot.deltaX) == 0;
    }

    @Override
    public int hashCode() {
        // Starts from scrollTop's hash times 31, then folds scrollLeft, scrollHeight, scrollWidth
        // and deltaY in that order through FloatHashMixer.mix with factor 31, and adds deltaX's
        // hash last. Reordering the fields changes every hash.
        return Float.valueOf(this.deltaX).hashCode() + FloatHashMixer.mix(this.deltaY, FloatHashMixer.mix(this.scrollWidth, FloatHashMixer.mix(this.scrollHeight, FloatHashMixer.mix(this.scrollLeft, Float.valueOf(this.scrollTop).hashCode() * 0x1F, 0x1F), 0x1F), 0x1F), 0x1F);
    }

    @Override
    public String toString() {
        return "ScrollSnapshot(scrollTop=" + this.scrollTop + ", scrollLeft=" + this.scrollLeft + ", scrollHeight=" + this.scrollHeight + ", scrollWidth=" + this.scrollWidth + ", deltaY=" + this.deltaY + ", deltaX=" + this.deltaX + ')';
    }
}
