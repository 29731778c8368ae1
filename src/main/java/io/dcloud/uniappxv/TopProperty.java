/*
 * Write-only animation property for a view's top position. For a NativeViewBase, set calls prepare
 * on the view's EdgeLayout before writing the unboxed value to Edge.TOP. Any other view is left
 * untouched, and get always returns null.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class TopProperty extends Property<UniNativeBaseView, Integer> {
    public TopProperty() {
        super(int.class, "56");
    }

    public final void set(UniNativeBaseView uniNativeBaseView, Integer num) {
        uniNativeBaseView.getClass();
        // Unboxing throws NullPointerException for a null Integer, even when the view is not a
        // NativeViewBase.
        int intValue = num.intValue();
        if (uniNativeBaseView instanceof NativeViewBase) {
            NativeViewBase<?> nativeViewBase = (NativeViewBase<?>) uniNativeBaseView;
            EdgeLayout styleable = nativeViewBase.getStyle();
            styleable.prepare();
            styleable.setPosition(Edge.TOP, intValue);
        }
    }

    // Write-only property: reading is not supported.
    public final Integer get(UniNativeBaseView uniNativeBaseView) {
        uniNativeBaseView.getClass();
        return null;
    }
}
