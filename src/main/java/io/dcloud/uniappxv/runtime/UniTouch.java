/*
 * Holds one pointer of a touch event as a mutable bean: a getter and a setter for each field, with
 * no checks or conversion in between.
 */
package io.dcloud.uniappxv.runtime;

/**
 * One pointer of a touch event. The identifier is the pointer id, which stays the same while the
 * pointer is down.
 */
public class UniTouch {
    /**
     * The identifier is a boxed Number and starts at 0, so getIdentifier returns null only after
     * setIdentifier(null).
     */
    private Number identifier = 0;
    /**
     * The coordinates are css px, as UniTouchEvent gives them. They stay 0f until set.
     */
    private float clientX;
    private float clientY;
    private float pageX;
    private float pageY;
    private float screenX;
    private float screenY;
    /**
     * The force is 0f until set.
     */
    private float force;

    public Number getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Number identifier) {
        this.identifier = identifier;
    }

    public float getClientX() {
        return clientX;
    }

    public void setClientX(float clientX) {
        this.clientX = clientX;
    }

    public float getClientY() {
        return clientY;
    }

    public void setClientY(float clientY) {
        this.clientY = clientY;
    }

    public float getPageX() {
        return pageX;
    }

    public void setPageX(float pageX) {
        this.pageX = pageX;
    }

    public float getPageY() {
        return pageY;
    }

    public void setPageY(float pageY) {
        this.pageY = pageY;
    }

    public float getScreenX() {
        return screenX;
    }

    public void setScreenX(float screenX) {
        this.screenX = screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public void setScreenY(float screenY) {
        this.screenY = screenY;
    }

    public float getForce() {
        return force;
    }

    public void setForce(float force) {
        this.force = force;
    }
}
