/*
 * Presents an InputView to accessibility services as a vertical ScrollView. Events and node info
 * report the ScrollView class, the scroll position and the range from getScrollRange. Scroll
 * actions move by one page of visible height minus vertical padding, clamped to [0, scrollRange].
 * Every method casts the view to InputView, so attaching this delegate to another view type fails
 * with a ClassCastException.
 */
package io.dcloud.uniappxv;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        view.getClass();
        accessibilityEvent.getClass();
        super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        InputView inputView = (InputView) view;
        accessibilityEvent.setClassName("android.widget.ScrollView");
        // Scrollable only when the content extends past the view.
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
        // Disabled views, or views with no scroll range, get no scroll actions.
        if (inputView.isEnabled()) {
            int scrollRange = inputView.getScrollRange();
            if (scrollRange > 0) {
                accessibilityNodeInfoCompat.setScrollable(true);
                // Backward and up are offered only when not at the top. Forward and down are
                // offered only when short of the range end.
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
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        view.getClass();
        // The base delegate handles the action first. Only unhandled actions scroll here.
        if (super.performAccessibilityAction(view, action, bundle)) {
            return true;
        }
        InputView inputView = (InputView) view;
        if (!inputView.isEnabled()) {
            return false;
        }
        Rect rect = new Rect();
        // When the view is untransformed, paging uses the visible on-screen height, so a partly
        // clipped view pages by what is actually shown.
        int height = inputView.getHeight();
        if (inputView.getMatrix().isIdentity() && inputView.getGlobalVisibleRect(rect)) {
            height = rect.height();
        }
        int page;
        int target;
        // ACTION_SCROLL_FORWARD skips this block to the forward code below. Backward and scroll-up
        // page upward. Scroll-down falls through to the forward code. Any other action returns
        // false.
        if (action != AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD) {
            if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                // Example: height 800 with top and bottom padding 20 gives a page of 760. At
                // scrollY 500 the target is max(-260, 0) = 0.
                page = (height - inputView.getPaddingBottom()) - inputView.getPaddingTop();
                target = Math.max(inputView.getScrollY() - page, 0);
                if (target == inputView.getScrollY()) {
                    // Returning false when already at the edge reports that nothing moved.
                    return false;
                }
                // The first delta also resets horizontal scroll to 0.
                inputView.scrollBy(0 - inputView.getScrollX(), target - inputView.getScrollY(), true);
                return true;
            } else if (action != android.R.id.accessibilityActionScrollDown) {
                return false;
            }
        }
        page = (height - inputView.getPaddingBottom()) - inputView.getPaddingTop();
        // Example: a page of 760 at scrollY 500 with scrollRange 1000 gives a target of min(1260,
        // 1000) = 1000, so the view scrolls down by 500.
        target = Math.min(inputView.getScrollY() + page, inputView.getScrollRange());
        if (target == inputView.getScrollY()) {
            return false;
        }
        inputView.scrollBy(0 - inputView.getScrollX(), target - inputView.getScrollY(), true);
        return true;
    }
}
