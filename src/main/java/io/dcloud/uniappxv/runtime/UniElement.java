package io.dcloud.uniappxv.runtime;

/**
 * An element of a page. Elements without a native view of their own (virtual nodes) return null.
 */
public interface UniElement {

    UniNativeBaseView getNativeView();

    void appendChild(UniElement child);

    /** Puts newChild before refChild, or at the end for null; returns newChild. */
    UniElement insertBefore(UniElement newChild, UniElement refChild);

    UniElement removeChild(UniElement child);

    // web-view
    UniElement getParentElement();

    /** In upper case, as in the DOM: "BODY", "VIEW", "WEB-VIEW", ... */
    String getTagName();

    /** The Android view of its native view; null for none. */
    android.view.View getAndroidView();
}
