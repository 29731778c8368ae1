/*
 * Animator Property that pushes a TransformSpec into a view's host element when that host
 * implements TransformableView2.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class TransformProperty extends Property<UniNativeBaseView, TransformSpec> {
    public TransformProperty() {
        super(TransformSpec.class, "85");
    }

    @Override
    public TransformSpec get(UniNativeBaseView object) {
        return null;
    }

    @Override
    public void set(UniNativeBaseView baseView, TransformSpec transform) {

        // Hosts that do not implement the interface, including a null host, are skipped without
        // change.
        if(!(baseView.getHostView() instanceof TransformableView2)) {
            return;
        }
        NativeViewElement host = baseView.getHostView();
        ((TransformableView2)host).setTransform(transform);
    }

}
