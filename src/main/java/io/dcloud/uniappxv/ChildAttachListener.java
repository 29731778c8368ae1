/*
 * Hierarchy listener that reacts when a non-null child is added to a watched view group: it posts
 * a task that lays that child out through NativeViewWrapper.layoutView. Removing a child does
 * nothing.
 */
package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

public final class ChildAttachListener implements ViewGroup.OnHierarchyChangeListener {
	public final NativeViewWrapper owner;

	public ChildAttachListener(NativeViewWrapper owner) {
		this.owner = owner;
	}

	public static final void bindChild(NativeViewWrapper nativeViewWrapper, View view) {
		nativeViewWrapper.getClass();
		NativeViewWrapper.layoutView(view);
	}

	public final void onChildViewAdded(View parent, View child) {
		if (child != null) {
			NativeViewWrapper nativeViewWrapper = this.owner;
			// Posting runs the layout later on the child's UI thread rather than inside the add
			// call itself.
			child.post(() -> ChildAttachListener.bindChild(nativeViewWrapper, child));
		}
	}

	public final void onChildViewRemoved(View parent, View child) {
	}
}
