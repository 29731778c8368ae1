/*
 * Orders draw entries by ascending zIndex alone; entries with equal zIndex compare as 0.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PrimaryKeyComparator implements Comparator<MixedChildDrawEntry> {
    @Override
    public int compare(final MixedChildDrawEntry first, final MixedChildDrawEntry second) {
        return ComparisonsKt.compareValues(first.zIndex, second.zIndex);
    }

}
