/*
 * Immutable record of one pointer position given as x/y, client, page and screen coordinate pairs.
 * Equality, hashing and the text form all cover all eight floats.
 */
package io.dcloud.uniappxv;

public final class PointerBridgePayload {
    public final float x;
    public final float y;
    public final float clientX;
    public final float clientY;
    public final float pageX;
    public final float pageY;
    public final float screenX;
    public final float screenY;

    public PointerBridgePayload(final float x, final float y, final float clientX, final float clientY, final float pageX, final float pageY, final float screenX, final float screenY) {
        super();
        this.x = x;
        this.y = y;
        this.clientX = clientX;
        this.clientY = clientY;
        this.pageX = pageX;
        this.pageY = pageY;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof PointerBridgePayload)) {
            return false;
        }
        PointerBridgePayload payload = (PointerBridgePayload) other;
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching Float's own
        // equality, so equals stays consistent with the Float-based hashCode.
        if(Float.compare(this.x, payload.x) != 0) {
            return false;
        }
        if(Float.compare(this.y, payload.y) != 0) {
            return false;
        }
        if(Float.compare(this.clientX, payload.clientX) != 0) {
            return false;
        }
        if(Float.compare(this.clientY, payload.clientY) != 0) {
            return false;
        }
        if(Float.compare(this.pageX, payload.pageX) != 0) {
            return false;
        }
        if(Float.compare(this.pageY, payload.pageY) != 0) {
            return false;
        }
        if(Float.compare(this.screenX, payload.screenX) != 0) {
            return false;
        }
        return Float.compare(this.screenY, payload.screenY) == 0;
    }

    @Override
    public int hashCode() {
        // Starts from x's hash times 31, then folds y, clientX, clientY, pageX, pageY and screenX
        // in that order through FloatHashMixer.mix with factor 31, and adds screenY's hash last.
        // Reordering the fields changes every hash.
        return Float.valueOf(this.screenY).hashCode() + FloatHashMixer.mix(this.screenX, FloatHashMixer.mix(this.pageY, FloatHashMixer.mix(this.pageX, FloatHashMixer.mix(this.clientY, FloatHashMixer.mix(this.clientX, FloatHashMixer.mix(this.y, Float.valueOf(this.x).hashCode() * 0x1F, 0x1F), 0x1F), 0x1F), 0x1F), 0x1F), 0x1F);
    }

    @Override
    public String toString() {
        return "PointerBridgePayload(x=" + this.x + ", y=" + this.y + ", clientX=" + this.clientX + ", clientY=" + this.clientY + ", pageX=" + this.pageX + ", pageY=" + this.pageY + ", screenX=" + this.screenX + ", screenY=" + this.screenY + ')';
    }
}
