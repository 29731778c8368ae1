package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

/**
 * Wraps the z-index comparator and breaks ties by original list index, so equal z-index values
 * keep their input order.
 */
public final class IndexedComparator implements Comparator {
    public final ZIndexComparator2 delegate;

    public IndexedComparator(ZIndexComparator2 zIndexComparator2) {
        this.delegate = zIndexComparator2;
    }

    @Override
    public final int compare(Object indexedValue, Object indexedValue2) {
        // Both arguments must be IndexedValue, or the index cast throws ClassCastException.
        int compare = this.delegate.compare(indexedValue, indexedValue2);
        if (compare != 0) {
            return compare;
        }
        // ties keep the original order
        return ComparisonsKt.compareValues(Integer.valueOf(((IndexedValue) indexedValue).getIndex()), Integer.valueOf(((IndexedValue) indexedValue2).getIndex()));
    }
}
