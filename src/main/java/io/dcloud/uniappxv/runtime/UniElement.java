package io.dcloud.uniappxv.runtime;

/**
 * An element of a page. Elements without a native view of their own (virtual nodes) return null.
 */
public interface UniElement {

    UniNativeBaseView getNativeView();
}
