package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

import io.dcloud.uniappxv.ui.ChildViewContainer;

import java.util.List;

/**
 * An element that holds child elements. The Android views of its subtree hang in its own view when
 * it is a real view, else in the real parent it is drawn into.
 */
public interface ParentNode extends NativeViewElement {

    /** How many children are drawn by this node instead of being views of their own. */
    int getRenderNodeCount();

    void setRenderNodeCount(int count);

    List<NativeViewElement> getChildren();

    @Override
    ViewGroup getAndroidView();

    /** The view group the Android views of its children hang in, when it is a real view. */
    default ViewGroup getChildViewGroup() {
        return getAndroidView();
    }

    /** Puts child into the child list only; an index outside the list appends. */
    void insertChild(NativeViewElement child, int index);

    /** Takes child out of the child list only; true when it was there. */
    boolean removeChild(NativeViewElement child);

    /**
     * Inserts child before ref, or at the end when ref is null or not a child, taking it from its
     * earlier parent first, and hangs the views of its subtree into this node's view group.
     */
    default void insertChild(NativeViewElement child, NativeViewElement ref) {
        // Inserting a node before itself changes nothing.
        if (child == ref) {
            return;
        }
        // The child leaves its old parent first, even when that parent is this node, so ref's
        // index is computed on the list without it.
        ParentNode oldParent = child.getParentView();
        if (oldParent != null) {
            oldParent.detachChild(child);
        }
        List<NativeViewElement> children = getChildren();
        int index = ref != null && children != null ? children.indexOf(ref) : -1;
        // The views of the children before ref come first in the view group.
        int viewIndex = -1;
        if (index >= 0) {
            viewIndex = 0;
            for (int i = 0; i < index; i++) {
                viewIndex += NodeContainer.Companion.countNativeViews(children.get(i));
            }
        }
        insertChild(child, index);
        child.setParentView(this);
        // The render node count tracks the children that are drawn rather than viewed.
        if (!child.isRealNativeView()) {
            setRenderNodeCount(getRenderNodeCount() + 1);
        }
        // A drawn node hangs its children's views in its own real parent. When there is none yet,
        // the group is null and nothing is attached now.
        ViewGroup group = isRealNativeView() ? getChildViewGroup() : getRealParentView();
        if (!child.isRealNativeView()) {
            // A drawn child records where its subtree's views hang.
            child.setRealParentView(group);
        }
        if (group != null) {
            NodeContainer.Companion.attachNativeViews(child, group, viewIndex, 0, 0);
            // Z-index applies only to a child that has its own view in a ChildViewContainer.
            if (child.isRealNativeView() && group instanceof ChildViewContainer) {
                ((ChildViewContainer) group).setViewZIndex(child.getAndroidView(), child.getZIndex());
            }
        }
        onChildrenChanged();
    }

    /** Takes child out of this node and the views of its subtree out of their view groups. */
    default void detachChild(NativeViewElement child) {
        // A node that is not a child is left as it is.
        if (!removeChild(child)) {
            return;
        }
        if (!child.isRealNativeView()) {
            // The count never goes below zero.
            setRenderNodeCount(Math.max(getRenderNodeCount() - 1, 0));
        }
        NodeContainer.Companion.removeNativeViews(child);
        child.setParentView(null);
        child.setRealParentView(null);
        onChildrenChanged();
    }

    /** The drawing order of the children is stale. */
    default void markDirty() {
        invalidate();
    }

    default void onChildrenChanged() {
        markDirty();
    }

    default void onChildZIndexChanged() {
        onChildrenChanged();
    }

    /** Adds an Android view to this node's own view group. */
    default void addChildView(View child, int index) {
        View view = getAndroidView();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).addView(child, index);
        }
    }

    default void setColor(int color) {
        List<NativeViewElement> children = getChildren();
        if (children != null) {
            for (NativeViewElement child : children) {
                child.setColor(color);
            }
        }
    }

    /** Drawn children are not in the window themselves; they follow this node. */
    default void onAttach() {
        List<NativeViewElement> children = getChildren();
        if (children != null) {
            for (NativeViewElement child : children) {
                if (!child.isRealNativeView()) {
                    child.onAttach();
                }
            }
        }
    }

    default void onDetach() {
        List<NativeViewElement> children = getChildren();
        if (children != null) {
            for (NativeViewElement child : children) {
                if (!child.isRealNativeView()) {
                    child.onDetach();
                }
            }
        }
    }

    default void onViewAttached() {
        onAttach();
    }

    default void onViewDetached() {
        onDetach();
    }

    /** Drawn children read the visibility of their real parent when they draw. */
    default void onViewVisibilityChanged(View changedView, int visibility) {
    }

    default void onHostWindowVisibilityChanged(int visibility) {
    }
}
