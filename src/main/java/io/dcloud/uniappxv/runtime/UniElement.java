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

    // template runtime
    UniElement getParentElement();

    UniElement getFirstChild();

    UniElement getNextSibling();

    io.dcloud.uts.UTSArray<UniElement> getChildren();

    /** Values the template runtime keeps on the element ("$root", "$dprops", "$"+prop, ...). */
    io.dcloud.uts.Map<String, Object> getExt();

    void setId(String id);

    void setAnyAttribute(String key, Object value);

    void removeAttribute(String key);

    io.dcloud.uts.UniCallbackWrapper addEventListener(String type, kotlin.jvm.functions.Function1<? super UniEvent, kotlin.Unit> callback);

    void removeEventListener(String type, io.dcloud.uts.UniCallbackWrapper callback);

    void destroy();

    /** The tag a compiled component gives its root ("list-view" on a scroll-view). */
    String getCustomTagName();

    void setCustomTagName(String name);
}
