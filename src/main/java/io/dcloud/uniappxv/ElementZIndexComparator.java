/*
 * Orders Kotlin IndexedValue wrappers by the zIndex of the NativeViewElement each one wraps,
 * lowest first.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

// 按 zIndex 从小到大处理
public final class ElementZIndexComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        // Both arguments must be IndexedValue wrapping a NativeViewElement or the casts throw; the
        // stored index is not used to break ties.
        return ComparisonsKt.compareValues(((NativeViewElement) ((IndexedValue) a).getValue()).getZIndex(), ((NativeViewElement) ((IndexedValue) b).getValue()).getZIndex());
    }
}
