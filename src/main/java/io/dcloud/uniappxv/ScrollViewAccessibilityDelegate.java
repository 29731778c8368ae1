package io.dcloud.uniappxv;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Presents an InputView to accessibility services as a vertical ScrollView. Any other view type
 * makes the casts throw.
 */
public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        view.getClass();
        accessibilityEvent.getClass();
        super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        InputView inputView = (InputView) view;
        accessibilityEvent.setClassName("android.widget.ScrollView");
        accessibilityEvent.setScrollable(inputView.getScrollRange() > 0);
        accessibilityEvent.setScrollX(inputView.getScrollX());
        accessibilityEvent.setScrollY(inputView.getScrollY());
        accessibilityEvent.setMaxScrollX(inputView.getScrollX());
        accessibilityEvent.setMaxScrollY(inputView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        view.getClass();
        accessibilityNodeInfoCompat.getClass();
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
        InputView inputView = (InputView) view;
        accessibilityNodeInfoCompat.setClassName("android.widget.ScrollView");
        if (inputView.isEnabled()) {
            int scrollRange = inputView.getScrollRange();
            // Scroll actions are offered only when the view is enabled and its content exceeds the
            // view (range > 0).
            if (scrollRange > 0) {
                accessibilityNodeInfoCompat.setScrollable(true);
                // Backward/up is offered only when below the top, forward/down only when above the
                // maximum.
                if (inputView.getScrollY() > 0) {
                    accessibilityNodeInfoCompat.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
                    accessibilityNodeInfoCompat.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP);
                }
                if (inputView.getScrollY() < scrollRange) {
                    accessibilityNodeInfoCompat.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
                    accessibilityNodeInfoCompat.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int i, Bundle bundle) {
        view.getClass();
        if (super.performAccessibilityAction(view, i, bundle)) {
            return true;
        }
        InputView inputView = (InputView) view;
        if (!inputView.isEnabled()) {
            return false;
        }
        Rect rect = new Rect();
        int height = inputView.getHeight();
        // The visible height is used only for an untransformed view. A scaled or rotated view
        // falls back to its full height.
        if (inputView.getMatrix().isIdentity() && inputView.getGlobalVisibleRect(rect)) {
            height = rect.height();
        }
        int i2;
        int min;
        // 4096 = scroll forward, 8192 = scroll backward
        if (i != 4096) {
            // One page is the height minus vertical padding: height 500 with 20 + 20 padding
            // scrolls 460 px.
            if (i == 8192 || i == android.R.id.accessibilityActionScrollUp) {
                i2 = (height - inputView.getPaddingBottom()) - inputView.getPaddingTop();
                // Clamped at 0. When already at the top it returns false, reporting that nothing
                // moved.
                min = Math.max(inputView.getScrollY() - i2, 0);
                if (min == inputView.getScrollY()) {
                    return false;
                }
                // The x delta cancels any horizontal scroll back to 0.
                inputView.scrollBy(0 - inputView.getScrollX(), min - inputView.getScrollY(), true);
                return true;
            } else if (i != android.R.id.accessibilityActionScrollDown) {
                return false;
            }
        }
        i2 = (height - inputView.getPaddingBottom()) - inputView.getPaddingTop();
        // Clamped to the scroll range.
        min = Math.min(inputView.getScrollY() + i2, inputView.getScrollRange());
        if (min == inputView.getScrollY()) {
            return false;
        }
        inputView.scrollBy(0 - inputView.getScrollX(), min - inputView.getScrollY(), true);
        return true;
    }
}
