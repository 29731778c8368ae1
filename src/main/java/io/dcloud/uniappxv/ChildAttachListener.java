package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

public final class ChildAttachListener implements ViewGroup.OnHierarchyChangeListener {
	public final NativeViewWrapper owner;

	public ChildAttachListener(NativeViewWrapper nativeViewWrapper) {
		this.owner = nativeViewWrapper;
	}

	public static final void bindChild(NativeViewWrapper nativeViewWrapper, View view) {
		nativeViewWrapper.getClass();
		NativeViewWrapper.layoutView(view);
	}

	public final void onChildViewAdded(View view, View view2) {
		if (view2 != null) {
			NativeViewWrapper nativeViewWrapper = this.owner;
			// Layout is posted to the child's queue, so it runs after the add finishes, not during
			// it.
			view2.post(() -> ChildAttachListener.bindChild(nativeViewWrapper, view2));
		}
	}

	public final void onChildViewRemoved(View view, View view2) {
	}
}
