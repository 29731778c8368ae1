/*
 * Immutable record of three touch counts, with equality, hashing and a text form over all three;
 * two payloads are equal only when every count matches.
 */
package io.dcloud.uniappxv;

public final class TouchBridgePayload {
    public final int touchCount;
    public final int changedTouchCount;
    public final int nextLastMoveTouchCount;

    public TouchBridgePayload(final int touchCount, final int changedTouchCount, final int nextLastMoveTouchCount) {
        super();
        this.touchCount = touchCount;
        this.changedTouchCount = changedTouchCount;
        this.nextLastMoveTouchCount = nextLastMoveTouchCount;
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof TouchBridgePayload)) {
            return false;
        }
        TouchBridgePayload payload = (TouchBridgePayload) other;
        if(this.touchCount != payload.touchCount) {
            return false;
        }
        if(this.changedTouchCount != payload.changedTouchCount) {
            return false;
        }
        return this.nextLastMoveTouchCount == payload.nextLastMoveTouchCount;
    }

    @Override
    public int hashCode() {
        // The hash is touchCount times 31, folded with changedTouchCount through HashMixer.mix
        // with factor 31, plus nextLastMoveTouchCount. For example, a touchCount of 2 gives a
        // first term of 62.
        return Integer.valueOf(this.nextLastMoveTouchCount).hashCode() + HashMixer.mix(this.changedTouchCount, Integer.valueOf(this.touchCount).hashCode() * 0x1F, 0x1F);
    }

    @Override
    public String toString() {
        return "TouchBridgePayload(touchCount=" + this.touchCount + ", changedTouchCount=" + this.changedTouchCount + ", nextLastMoveTouchCount=" + this.nextLastMoveTouchCount + ')';
    }
}
