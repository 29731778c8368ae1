/*
 * Mutable integer insets for four sides, each starting at zero.
 */
package io.dcloud.uniappxv;

public final class IntInsets {
    public int bottom;
    public int left;
    public int right = 0;
    public int top = 0;

    public IntInsets() {
        this.left = 0;
        this.bottom = 0;
    }
}
