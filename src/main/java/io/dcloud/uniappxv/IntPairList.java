/*
 * Append-only list of int key-value pairs kept in two parallel arrays that share one index; size
 * counts the stored entries.
 */
package io.dcloud.uniappxv;

import java.util.Arrays;

public final class IntPairList {
    public int size;
    public int[] keys;
    public int[] values;

    public IntPairList() {
        super();
        this.keys = new int[0];
        this.values = new int[0];
    }

    public final void add(final int key, final int value) {
        if(this.size == this.keys.length) {
            // Capacity goes from 0 to 16 and then doubles, so the 17th add grows both arrays to
            // 32.
            int newCapacity = this.keys.length == 0 ? 16 : this.keys.length << 1;
            int[] oldKeys = this.keys;
            this.keys = Arrays.copyOf(oldKeys, newCapacity);
            this.values = Arrays.copyOf(this.values, newCapacity);
        }

        this.keys[this.size] = key;
        this.values[this.size] = value;
        ++this.size;
    }
}
