package io.dcloud.uniappxv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import io.dcloud.uniappxv.bridge.BridgeEventType;
import io.dcloud.uniappxv.bridge.CEventManager;
import io.dcloud.uniappxv.bridge.ElementEngine;
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions;
import io.dcloud.uniappxv.bridge.EngineNode;
import io.dcloud.uniappxv.runtime.UniElement;
import io.dcloud.uniappxv.runtime.UniEvent;
import io.dcloud.uniappxv.runtime.UniNativeBaseView;
import io.dcloud.uniappxv.runtime.UniPage;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uts.Map;
import io.dcloud.uts.UTSArray;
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
    private final UTSArray<UniElement> children = new UTSArray<>();
    private final Map<String, Object> ext = new Map<>(); // template runtime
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
        // A NativeViewBase gets the element as its layout listener and as its element.
        if (view instanceof NativeViewBase) {
            ((NativeViewBase) view).setLayoutListener(this); // rich text
            ((NativeViewBase) view).element = this; // scroll-view
        }
    }

    public final UniElement getParentElement() {
        return parentElement;
    }

    public final UTSArray<UniElement> getChildren() {
        return children;
    }

    // template runtime
    public final UniElement getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public final UniElement getNextSibling() {
        if (parentElement == null) {
            return null;
        }
        List<UniElement> siblings = parentElement.children;
        int index = siblings.indexOf(this) + 1;
        return index < siblings.size() ? siblings.get(index) : null;
    }

    public final Map<String, Object> getExt() {
        return ext;
    }

    private String customTagName;

    public final String getCustomTagName() {
        return customTagName;
    }

    public final void setCustomTagName(String name) {
        customTagName = name;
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
        // The local map and the engine both change. The engine receives the null as well, for
        // removal.
        ElementEngine.INSTANCE.setStyle(page, nativePtr, name, value);
    }

    /** An attribute (null removes it); it reaches the element through the page's engine. */
    public final void setAttribute(String key, Object value) {
        // Nothing is stored here. attributes changes only through setAnyAttribute and
        // removeAttribute.
        ElementEngine.INSTANCE.setAttribute(page, nativePtr, key, value);
    }

    public Object getAnyAttribute(String key) {
        return attributes.get(key);
    }

    /** Stores the attribute; one the element does not take itself goes to its native view. */
    public void setAnyAttribute(String key, Object value) {
        // Stored first, so getAnyAttribute returns the value even when neither the element nor the
        // view takes it.
        attributes.put(key, value);
        if (!setAttrProp(key, value) && nativeView != null) {
            nativeView.setAnyAttribute(key, value);
        }
    }

    /** The element takes the attribute as null again, then forgets it. */
    public void removeAttribute(String key) {
        // The element and view see the null before the key is forgotten.
        if (!setAttrProp(key, null) && nativeView != null) {
            nativeView.setAnyAttribute(key, null);
        }
        attributes.remove(key);
    }

    /** True when the element takes the attribute itself. */
    public boolean setAttrProp(String key, Object value) {
        // The base element takes no attribute itself, so all of them reach the native view.
        return false;
    }

    /** A style set on the element by style property id; the page's engine lays out one it knows. */
    public void applyStyleProperty(int key, Object value) {
        // Kept so that getStyleString can fall back to it when the engine has no CSS text for the
        // id.
        styleValues.put(key, value);
        ElementEngine.INSTANCE.applyStyle(page, nativePtr, key, value);
        if (nativeView != null) {
            nativeView.setStyleAny(key, value);
        }
    }

    /** Its style of that property id as text, set by CSS name or by id; null when there is none. */
    public final String getStyleString(int key) {
        String css = ElementEngine.INSTANCE.styleString(nativePtr, key);
        // The engine's CSS text wins over a value set by id.
        Object value = css != null ? css : styleValues.get(key);
        return value == null ? null : value.toString();
    }

    /** A UniCSSDisplayType code. */
    public final void setStyleDisplay(int display) {
        // 50 is the style property id of display.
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
        // Taken out first. For a move within this element, the ref's index is found after the
        // removal, so it is right.
        if (child.parentElement != null) {
            child.parentElement.removeChild(child);
        }
        // -1 (null ref, or a ref that is no child) appends. The engine then gets 0 as its ref
        // pointer.
        int index = refChild == null ? -1 : children.indexOf(refChild);
        if (index < 0) {
            children.add(child);
        } else {
            children.add(index, child);
        }
        child.parentElement = this;
        ElementEngine.INSTANCE.insertBefore(page, nativePtr, child.nativePtr, index < 0 ? 0L : ((StyledElement) refChild).nativePtr);
        // For a virtual element this is the nearest non-virtual ancestor's view, or null when
        // detached.
        final NativeViewBase parentView = childHost();
        // index + 1 because the new child now sits at index. This is the first view after it; null
        // appends.
        final UniNativeBaseView refView = index < 0 ? null : firstViewFrom(index + 1);
        if (parentView != null) {
            for (UniNativeBaseView view : viewsOf(child)) {
                // View changes run on the page's queue, each before the same refView, so the
                // child's views keep their order.
                page.runOnPage(() -> {
                    parentView.insertBefore(view, refView);
                    return Unit.INSTANCE;
                });
            }
        }
        return newChild;
    }

    public UniElement removeChild(UniElement oldChild) {
        // A node that is no child comes back unchanged, and nothing else happens.
        if (!children.remove(oldChild)) {
            return oldChild;
        }
        StyledElement child = (StyledElement) oldChild;
        child.parentElement = null;
        ElementEngine.INSTANCE.removeChild(page, child.nativePtr);
        final NativeViewBase parentView = childHost();
        if (parentView != null) {
            for (UniNativeBaseView view : viewsOf(child)) {
                page.runOnPage(() -> {
                    parentView.removeChild(view);
                    return Unit.INSTANCE;
                });
            }
        }
        return oldChild;
    }

    /**
     * The native views that child brings into its parent's view: its own and, for a virtual child
     * (a scroll-view's), those of its children.
     */
    private static List<UniNativeBaseView> viewsOf(StyledElement child) {
        List<UniNativeBaseView> views = new ArrayList<>();
        if (child.getNativeView() != null) {
            views.add(child.getNativeView());
        }
        // Only one level: the grandchildren of a virtual child are taken, not deeper ones.
        if (child.virtualNode) {
            for (UniElement grandChild : child.children) {
                if (grandChild.getNativeView() != null) {
                    views.add(grandChild.getNativeView());
                }
            }
        }
        return views;
    }

    /** The first native view that the children from index on bring (a comment brings none); null for none. */
    private UniNativeBaseView firstViewFrom(int index) {
        for (int i = index; i < children.size(); i++) {
            List<UniNativeBaseView> views = viewsOf((StyledElement) children.get(i));
            if (!views.isEmpty()) {
                return views.get(0);
            }
        }
        return null;
    }

    // image
    /** Runs block with the page's render work, on the UI thread. */
    public final void setPropTaskToRender(kotlin.jvm.functions.Function0<Unit> block) {
        // block runs later, with the page's render tasks, not at once.
        page.enqueueRenderTaskInstance(() -> {
            block.invoke();
        });
    }

    // scroll-view
    /** Whether a listener, the element's own or the script's, waits for events of this type. */
    public final boolean containsEvent(String type) {
        return containsKotlinEvent(type) || CEventManager.INSTANCE.hasElementEventListener(this, BridgeEventType.INSTANCE.fromName(type));
    }

    /** Whether the element's own listeners wait for events of this type. */
    public final boolean containsKotlinEvent(String type) {
        List<UniCallbackWrapper> list = listeners.get(type);
        return list != null && !list.isEmpty();
    }

    /** The first descendant, depth first, that the selector "#id" names; null for none. */
    public final UniElement querySelector(String selector) {
        for (UniElement child : children) {
            StyledElement element = (StyledElement) child;
            // Compares with "#" + id, so only id selectors match. The search goes depth first, in
            // child order.
            if (selector.equals("#" + element.id)) {
                return element;
            }
            UniElement found = element.querySelector(selector);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** While true, the ancestors of its native view do not take its touches over. */
    public void preventParentInterception(boolean prevent) {
        View view = nativeView == null ? null : nativeView.getAndroidView();
        if (view != null && view.getParent() != null) {
            // Only the direct parent is told; it passes the request on to its own ancestors.
            view.getParent().requestDisallowInterceptTouchEvent(prevent);
        }
    }

    private boolean virtualNode;

    /** A virtual node has no native view: its children's native views go into its parent's. */
    public void setVirtualNode(boolean virtualNode) {
        this.virtualNode = virtualNode;
    }

    public boolean isVirtualNode() {
        return virtualNode;
    }

    /** The native view its children's native views go into. */
    private NativeViewBase childHost() {
        if (virtualNode) {
            return parentElement == null ? null : parentElement.childHost();
        }
        // The native view of a non-virtual element must be a NativeViewBase or null.
        return (NativeViewBase) nativeView;
    }

    public final UniCallbackWrapper addEventListener(String type, Function1<? super UniEvent, Unit> callback) {
        // Each call makes a new wrapper. Adding one callback twice calls it twice, and removal
        // needs the returned wrapper.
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
        // A copy, so listeners may add or remove listeners while the event is dispatched.
        for (UniCallbackWrapper wrapper : new ArrayList<>(list)) {
            wrapper.invoke(event);
        }
    }

    // web-view
    /** The tag of its node in the page's engine, in upper case. */
    public final String getTagName() {
        EngineNode node = ElementEngine.INSTANCE.node(nativePtr);
        // Empty when the engine no longer has the node.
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

    /**
     * Draws its native view, as laid out, into a PNG in the app's cache folder; the file is written
     * on the DOM thread, then success and complete get its path on the UI thread.
     */
    public final void takeSnapshot(TakeSnapshotOptions options) {
        page.runOnPage(() -> {
            View view = nativeView.getAndroidView();
            // Sized as the view is laid out. A view with width or height 0 makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // nodeId and the milliseconds keep repeated snapshots of one element apart.
            String path = page.app.libraryLoader.getCacheDir() + "/snapshot/" + nodeId + "-" + System.currentTimeMillis() + ".png";
            // Writing the PNG happens on the DOM thread, off the UI thread.
            ThreadManager.INSTANCE.runOnDom(() -> SnapshotSaveTask.INSTANCE.save(bitmap, path, options));
            return Unit.INSTANCE;
        });
    }

    /** Leaves its parent, and its page forgets it and destroys its native view. */
    public void destroy() {
        // Removed from the parent first, so the parent's view drops this view while the page still
        // knows the element.
        if (parentElement != null) {
            parentElement.removeChild(this);
        }
        listeners.clear();
        ElementEngine.INSTANCE.destroyNode(nativePtr);
        if (page != null) {
            page.elementManager.getValue().removeElement(this);
            if (nativeView != null) {
                // The current view is captured, since the queued task runs later.
                final UniNativeBaseView view = nativeView;
                page.runOnPage(() -> {
                    page.nativeViewManager.removeView(nodeId, view);
                    return Unit.INSTANCE;
                });
            }
        }
    }
}
