package io.dcloud.uniappxv;

/**
 * Immutable pair of two ints, with no equals or hashCode override.
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(final int first, final int second) {
        super();
        this.first = first;
        this.second = second;
    }
}
