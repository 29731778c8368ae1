package io.dcloud.uniappxv.runtime;

import android.app.Activity;
import android.view.View;

/**
 * An element whose native view shows an Android view that a module makes for it (an input, a
 * web view).
 */
public interface UniNativeViewElement extends UniElement {

    /** The activity of the element's page; null while the page has none. */
    Activity getAndroidActivity();

    /** Shows view as the element's native view, in the element's frame. */
    void bindAndroidView(View view);
}
