/*
 * Orders IndexedValue elements by the z-index comparator first and by their original index on
 * ties, so elements with equal z-index keep their input order.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

public final class IndexedComparator implements Comparator {
    public final ElementZIndexComparator delegate;

    public IndexedComparator(ElementZIndexComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        // The delegate receives the IndexedValue wrappers exactly as passed in.
        int compare = this.delegate.compare(first, second);
        if (compare != 0) {
            return compare;
        }
        // ties keep the original order
        return ComparisonsKt.compareValues(Integer.valueOf(((IndexedValue) first).getIndex()), Integer.valueOf(((IndexedValue) second).getIndex()));
    }
}
