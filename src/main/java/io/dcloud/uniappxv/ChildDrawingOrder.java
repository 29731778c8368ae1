/*
 * Computes the order in which a container's children are drawn. reorderChildren reads each child's
 * entry from the lazily created view-to-order map and packs it with the child's position into one
 * long sort key. After sorting, it writes the child positions into childIndices and the views into
 * sortedChildren. When the map is empty, the natural order is kept and the listener is told
 * through updateDrawingOrderEnabled(0). The key and index arrays are only reallocated when too
 * small, so entries past the current child count are stale.
 */
package io.dcloud.uniappxv;

import android.view.View;

import io.dcloud.uniappxv.ui.ChildViewContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class ChildDrawingOrder {
    public final ChildViewContainer container;
    /**
     * Cleared at the start of every reorderChildren call, whichever path it takes.
     */
    public boolean dirty;
    public final Lazy lazyIndexMap;
    public final ChildViewContainer listener;
    /**
     * For each drawing slot i, the position of the child drawn at i. Only the first getChildCount
     * entries are meaningful.
     */
    public int[] childIndices = new int[0];
    /**
     * Reused sort buffer, one packed key per child.
     */
    public long[] sortKeys = new long[0];
    /**
     * Starts as the immutable empty list. The first rebuild with children replaces it with an
     * ArrayList that later calls clear and refill.
     */
    public List sortedChildren = CollectionsKt.emptyList();

    public final Lazy<Map<View, Integer>> getIndexMap() {
        return this.lazyIndexMap;
    }

    public static final Map newIndexMap() {
        return new LinkedHashMap();
    }


    public ChildDrawingOrder(ChildViewContainer container,
                             ChildViewContainer listener) {
        this.container = container;
        this.listener = listener;
        this.lazyIndexMap = LazyKt.lazy(ChildDrawingOrder::newIndexMap);
    }


    public final void reorderChildren() {
        Object sortedChildList;
        this.dirty = false;
        int childCount = this.container.getChildCount();
        // With no children, sortedChildren is cleared if it is already an ArrayList, and
        // childIndices is left as it was.
        if (childCount == 0) {
            sortedChildList = this.sortedChildren;
            if (sortedChildList instanceof ArrayList) {
                sortedChildList = (ArrayList)sortedChildList;
            }
            else {
                sortedChildList = null;
            }
            if (sortedChildList != null) {
                ((ArrayList)sortedChildList).clear();
            }
            return;
        }
        else if (((Map) this.lazyIndexMap.getValue()).isEmpty()){
            sortedChildList = this.sortedChildren;
            if (sortedChildList instanceof ArrayList) {
                sortedChildList = (ArrayList)sortedChildList;
            }
            else {
                sortedChildList = null;
            }
            // On the first use, the immutable emptyList is swapped for a mutable ArrayList sized
            // to the child count.
            if (sortedChildList == null) {
                sortedChildList = new ArrayList(childCount);
                this.sortedChildren = (List)sortedChildList;
            }
            ((ArrayList)sortedChildList).clear();
            ((ArrayList)sortedChildList).ensureCapacity(childCount);
            for (int i = 0; i < childCount; i = i + 1) {
                ((ArrayList)sortedChildList).add(this.container.getChildAt(i));
            }
            // With no explicit orders, slot i simply draws child i.
            if (this.childIndices.length < childCount) {
                this.childIndices = new int[childCount];
            }
            for (int i2 = 0; i2 < childCount; i2 = i2 + 1) {
                this.childIndices[i2] = i2;
            }
            this.listener.updateDrawingOrderEnabled(0);
            return;
        }
        if (this.sortKeys.length < childCount) {
            this.sortKeys = new long[childCount];
        }
        long[] keys = this.sortKeys;
        for (int index = 0; index < childCount; index = index + 1) {
            View childView = this.container.getChildAt(index);
            Integer orderIndex = (Integer) ((Map) this.lazyIndexMap.getValue()).get(childView);
            // Children missing from the map get order 0, so they sort among explicit 0 entries by
            // position.
            int nonNullOrder = orderIndex != null ? orderIndex.intValue() : 0;
            // high 32 bits hold the order, low 32 bits the child index
            keys[index] = ((long)nonNullOrder << 32) | (index & 4294967295L);
        }
        Arrays.sort(keys, 0, childCount);
        if (this.childIndices.length < childCount) {
            this.childIndices = new int[childCount];
        }

        List sortedChildList2 = this.sortedChildren;
        if (sortedChildList2 instanceof ArrayList) {
            sortedChildList2 = (ArrayList)sortedChildList2;
        }
        else {
            sortedChildList2 = null;
        }
        if (sortedChildList2 == null) {
            sortedChildList2 = new ArrayList(childCount);
            this.sortedChildren = (List)sortedChildList2;
        }

        ((ArrayList)sortedChildList2).clear();
        ((ArrayList)sortedChildList2).ensureCapacity(childCount);
        for (int i = 0; i < childCount; i = i + 1) {
            // The low 32 bits recover the child's original position from the sorted key.
            int originalIndex = (int)(keys[i] & 4294967295L);
            this.childIndices[i] = originalIndex;
            ((ArrayList)sortedChildList2).add(this.container.getChildAt(originalIndex));
        }
    }
}
