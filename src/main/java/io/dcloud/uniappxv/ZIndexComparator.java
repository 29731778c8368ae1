/*
 * Orders Views by ascending z-index. Only StickyHeaderHost views supply a value, and every other
 * view counts as 0.
 */
package io.dcloud.uniappxv;

import android.view.View;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ZIndexComparator implements Comparator<View> {
    @Override
    public final int compare(View o1, View o2) {
        Integer z1 = o1 instanceof StickyHeaderHost ? ((StickyHeaderHost) o1).getZIndex() : 0;
        Integer z2 = o2 instanceof StickyHeaderHost ? ((StickyHeaderHost) o2).getZIndex() : 0;
        // Both values are always non-null here.
        return ComparisonsKt.compareValues(z1, z2);
    }
}
