/*
 * Turns a raw touch stream into clicks on a target view. A down inside the visible view arms a
 * press, and an up within the system touch slop of the down point calls performClick. The press
 * state and the down point persist between calls, so the events of one gesture must arrive in
 * order.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class TapDetector {
    public final int touchSlop;
    public boolean pressed;
    public float downX;
    public float downY;

    public TapDetector(Context context) {
        // System touch slop, scaled for screen density and given in pixels.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event, View targetView) {
        // Without a target, any press in progress is dropped.
        if (targetView == null) {
            pressed = false;
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Screen-space bounds, so they can be compared with getRawX and getRawY, which are
                // also in screen space.
                int[] locations = new int[2];
                targetView.getLocationOnScreen(locations);
                Rect hitRect = new Rect(
                        locations[0],
                        locations[1],
                        locations[0] + targetView.getWidth(),
                        locations[1] + targetView.getHeight());
                // Rect.contains leaves out the right and bottom edges, so a touch on those pixels
                // does not arm a press.
                pressed = targetView.getVisibility() == View.VISIBLE
                        && hitRect.contains((int) event.getRawX(), (int) event.getRawY());
                downX = event.getRawX();
                downY = event.getRawY();
                return pressed;
            }
            case MotionEvent.ACTION_UP: {
                if (!pressed) {
                    return false;
                }
                // Both axes must stay within slop. With slop 8, down at (100,100) and up at
                // (106,95) clicks, but up at (110,100) does not.
                boolean shouldClick = Math.abs(event.getRawX() - downX) <= touchSlop
                        && Math.abs(event.getRawY() - downY) <= touchSlop;
                pressed = false;
                if (shouldClick) {
                    targetView.performClick();
                }
                // Consumed even when no click fires, because the press began on this view.
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Reports whether a press was cancelled, then resets the state.
                boolean wasPressed = pressed;
                pressed = false;
                return wasPressed;
            }
            default:
                // Moves and other actions are consumed only while a press is active.
                return pressed;
        }
    }
}
