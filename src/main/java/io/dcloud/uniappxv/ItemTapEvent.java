/*
 * Value object for a tap on the item at index. Two events are equal when their indexes match, and
 * hashCode equals the index itself because Integer.hashCode returns the value.
 */
package io.dcloud.uniappxv;

public final class ItemTapEvent implements ItemEvent {
    public final int index;

    public ItemTapEvent(final int index) {
        super();
        this.index = index;
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ItemTapEvent)) {
            return false;
        }
        return this.index == ((ItemTapEvent) other).index;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(this.index).hashCode();
    }

    @Override
    public String toString() {
        return "ItemTap(index=" + this.index + ')';
    }
}
