package io.dcloud.uniappxv;

import android.app.Activity;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import io.dcloud.uniappxv.bridge.ElementEngine;
import io.dcloud.uniappxv.bridge.EngineNode;
import io.dcloud.uniappxv.runtime.UniElement;
import io.dcloud.uniappxv.runtime.UniEvent;
import io.dcloud.uniappxv.runtime.UniNativeBaseView;
import io.dcloud.uniappxv.runtime.UniPage;
import io.dcloud.uts.Map;
import io.dcloud.uts.UniCallbackWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * An element of a page: its node id, attributes, native view, place in the element tree and event
 * listeners. Its page gives it these when it makes it (Page.createViewElement). Children's native
 * views go into its native view, in the same order, on the page's queue.
 */
public class StyledElement implements UniElement {
    private Page page;
    private int nodeId;
    private long nativePtr;
    private String id = "";
    private UniNativeBaseView nativeView;
    private StyledElement parentElement;
    private final ArrayList<UniElement> children = new ArrayList<>();
    private final java.util.Map<String, Object> attributes = new LinkedHashMap<>();
    /** Its inline styles by CSS name. */
    private final Map<String, Object> style = new Map<>();
    /** The styles set through applyStyleProperty, by style property id. */
    private final SparseArray<Object> styleValues = new SparseArray<>();
    private final LinkedHashMap<String, List<UniCallbackWrapper>> listeners = new LinkedHashMap<>();

    /** Called once by the page that makes the element; nativePtr is the engine's node. */
    public final void bind(Page page, int nodeId, long nativePtr) {
        this.page = page;
        this.nodeId = nodeId;
        this.nativePtr = nativePtr;
    }

    public final int getNodeId() {
        return nodeId;
    }

    public final long getNativePtr() {
        return nativePtr;
    }

    public final UniPage getUniPage() {
        return page;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    @Override
    public UniNativeBaseView getNativeView() {
        return nativeView;
    }

    public void setNativeView(UniNativeBaseView view) {
        this.nativeView = view;
        if (view instanceof NativeViewBase) {
            ((NativeViewBase) view).setLayoutListener(this); // rich text
        }
    }

    public final UniElement getParentElement() {
        return parentElement;
    }

    public final List<UniElement> getChildren() {
        return children;
    }

    public final java.util.Map<String, Object> getAttributes() {
        return attributes;
    }

    public final Map<String, Object> getStyle() {
        return style;
    }

    /** An inline style by CSS name (null removes it); the page's engine lays it out and sends it. */
    public final void setStyle(String name, Object value) {
        if (value == null) {
            style.remove(name);
        } else {
            style.put(name, value);
        }
        ElementEngine.INSTANCE.setStyle(page, nativePtr, name, value);
    }

    /** An attribute (null removes it); it reaches the element through the page's engine. */
    public final void setAttribute(String key, Object value) {
        ElementEngine.INSTANCE.setAttribute(page, nativePtr, key, value);
    }

    public Object getAnyAttribute(String key) {
        return attributes.get(key);
    }

    /** Stores the attribute; one the element does not take itself goes to its native view. */
    public void setAnyAttribute(String key, Object value) {
        attributes.put(key, value);
        if (!setAttrProp(key, value) && nativeView != null) {
            nativeView.setAnyAttribute(key, value);
        }
    }

    /** The element takes the attribute as null again, then forgets it. */
    public void removeAttribute(String key) {
        if (!setAttrProp(key, null) && nativeView != null) {
            nativeView.setAnyAttribute(key, null);
        }
        attributes.remove(key);
    }

    /** True when the element takes the attribute itself. */
    public boolean setAttrProp(String key, Object value) {
        return false;
    }

    /** A style set on the element by style property id; the page's engine lays out one it knows. */
    public void applyStyleProperty(int key, Object value) {
        styleValues.put(key, value);
        ElementEngine.INSTANCE.applyStyle(page, nativePtr, key, value);
        if (nativeView != null) {
            nativeView.setStyleAny(key, value);
        }
    }

    /** The style last set through applyStyleProperty, as text; null when there is none. */
    public final String getStyleString(int key) {
        Object value = styleValues.get(key);
        return value == null ? null : value.toString();
    }

    /** A UniCSSDisplayType code. */
    public final void setStyleDisplay(int display) {
        applyStyleProperty(50, display);
    }

    public void appendChild(UniElement child) {
        insertBefore(child, null);
    }

    /**
     * Puts newChild before refChild (at the end for null or a ref that is no child), taking it from
     * its former parent first.
     */
    public UniElement insertBefore(UniElement newChild, UniElement refChild) {
        StyledElement child = (StyledElement) newChild;
        if (child.parentElement != null) {
            child.parentElement.removeChild(child);
        }
        int index = refChild == null ? -1 : children.indexOf(refChild);
        if (index < 0) {
            children.add(child);
        } else {
            children.add(index, child);
        }
        child.parentElement = this;
        ElementEngine.INSTANCE.insertBefore(page, nativePtr, child.nativePtr, index < 0 ? 0L : ((StyledElement) refChild).nativePtr);
        final NativeViewBase parentView = (NativeViewBase) nativeView;
        final UniNativeBaseView childView = child.getNativeView();
        final UniNativeBaseView refView = index < 0 ? null : ((UniElement) refChild).getNativeView();
        if (parentView != null && childView != null) {
            page.runOnPage(() -> {
                parentView.insertBefore(childView, refView);
                return Unit.INSTANCE;
            });
        }
        return newChild;
    }

    public UniElement removeChild(UniElement oldChild) {
        if (!children.remove(oldChild)) {
            return oldChild;
        }
        StyledElement child = (StyledElement) oldChild;
        child.parentElement = null;
        ElementEngine.INSTANCE.removeChild(page, child.nativePtr);
        final NativeViewBase parentView = (NativeViewBase) nativeView;
        final UniNativeBaseView childView = child.getNativeView();
        if (parentView != null && childView != null) {
            page.runOnPage(() -> {
                parentView.removeChild(childView);
                return Unit.INSTANCE;
            });
        }
        return oldChild;
    }

    public final UniCallbackWrapper addEventListener(String type, Function1<? super UniEvent, Unit> callback) {
        UniCallbackWrapper wrapper = new UniCallbackWrapper(callback, type);
        List<UniCallbackWrapper> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(wrapper);
        return wrapper;
    }

    public final void removeEventListener(String type, UniCallbackWrapper callback) {
        List<UniCallbackWrapper> list = listeners.get(type);
        if (list != null) {
            list.remove(callback);
        }
    }

    /** Calls the element's listeners of the event's type, in the order they were added. */
    public final void dispatchEvent(UniEvent event) {
        List<UniCallbackWrapper> list = listeners.get(event.getType());
        if (list == null) {
            return;
        }
        for (UniCallbackWrapper wrapper : new ArrayList<>(list)) {
            wrapper.invoke(event);
        }
    }

    // web-view
    /** The tag of its node in the page's engine, in upper case. */
    public final String getTagName() {
        EngineNode node = ElementEngine.INSTANCE.node(nativePtr);
        return node == null ? "" : node.getTag().toUpperCase(Locale.ROOT);
    }

    public final View getAndroidView() {
        return nativeView == null ? null : nativeView.getAndroidView();
    }

    public final Activity getAndroidActivity() {
        return page == null ? null : page.getPageActivity();
    }

    /** The native view's visible area on screen; false when it has none. */
    public final boolean getGlobalVisibleRect(Rect rect) {
        View view = nativeView == null ? null : nativeView.getAndroidView();
        return view != null && view.getGlobalVisibleRect(rect);
    }

    /** Leaves its parent, and its page forgets it and destroys its native view. */
    public void destroy() {
        if (parentElement != null) {
            parentElement.removeChild(this);
        }
        listeners.clear();
        ElementEngine.INSTANCE.destroyNode(nativePtr);
        if (page != null) {
            page.elementManager.getValue().removeElement(this);
            if (nativeView != null) {
                final UniNativeBaseView view = nativeView;
                page.runOnPage(() -> {
                    page.nativeViewManager.removeView(nodeId, view);
                    return Unit.INSTANCE;
                });
            }
        }
    }
}
