/*
 * Property adapter that lets animators drive a native view's left position. set writes an int into
 * the LEFT edge of a NativeViewBase's style and ignores other view types. get always returns null,
 * so it cannot supply a start value.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class LeftOffsetProperty extends Property {
    public LeftOffsetProperty() {
        // Declared with type int and the name given here. set reads any Number and truncates it
        // with intValue.
        super(int.class, "61");
    }

    @Override
    public final Object get(Object obj) {
        ((UniNativeBaseView) obj).getClass();
        return null;
    }

    @Override
    public final void set(Object obj, Object value) {
        UniNativeBaseView uniNativeBaseView = (UniNativeBaseView) obj;
        int intValue = ((Number) value).intValue();
        uniNativeBaseView.getClass();
        if (uniNativeBaseView instanceof NativeViewBase) {
            EdgeLayout style = ((NativeViewBase) uniNativeBaseView).getStyle();
            // prepare() runs before every setPosition call, as in TopProperty and RightProperty.
            style.prepare();
            style.setPosition(Edge.LEFT, intValue);
        }
    }
}
