package io.dcloud.uniappxv;

/**
 * Mutable integer insets; every side starts at zero.
 */
public final class IntInsets {
    public int bottom;
    public int start;
    public int end = 0;
    public int top = 0;

    public IntInsets() {
        this.start = 0;
        this.bottom = 0;
    }
}
