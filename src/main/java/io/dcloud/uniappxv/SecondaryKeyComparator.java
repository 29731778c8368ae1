/*
 * Orders entries by the primary comparator's zIndex, and only on a tie by ascending logicalIndex:
 * entries (1, 3) and (1, 0) sort as (1, 0), then (1, 3).
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SecondaryKeyComparator implements Comparator<MixedChildDrawEntry> {
    public final PrimaryKeyComparator primary;

    public SecondaryKeyComparator(final PrimaryKeyComparator primary) {
        super();
        this.primary = primary;
    }

    @Override
    public int compare(final MixedChildDrawEntry first, final MixedChildDrawEntry second) {
        int diff = this.primary.compare(first, second);
        return diff == 0 ? ComparisonsKt.compareValues(first.logicalIndex, second.logicalIndex) : diff;
    }

}
