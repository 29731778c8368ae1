/*
 * Supplies a view's outline from its BorderDrawable. After recomputing the drawable's bounds, a
 * drawable with a corner radius map gets a round rect using only the top-left radius. Otherwise
 * Android 11 and later get the drawable's outline path, rebuilt when empty or when the size
 * drifts, and older versions get a plain rectangle.
 */
package io.dcloud.uniappxv;

import android.graphics.Outline;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ShapeOutlineProvider extends ViewOutlineProvider {
    public final BorderDrawable drawable;

    public ShapeOutlineProvider(BorderDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        view.getClass();
        outline.getClass();
        // Stays true unless both dimensions are within 2 px of the cached outline bounds.
        boolean sizeChanged = true;
        this.drawable.computeBounds(new RectF(this.drawable.getBounds()));
        if (this.drawable.hasCornerRadius) {
            CornerRadiusMap cornerRadius = this.drawable.cornerRadius;
            if (cornerRadius != null) {
                Float topLeft = (Float) cornerRadius.radius.get(Corner.TOP_LEFT);
                // setRoundRect takes a single radius, so the top-left value stands for every
                // corner. A missing entry gives 0.
                outline.setRoundRect(this.drawable.getBounds(), topLeft != null ? topLeft.floatValue() : 0.0f);
                return;
            }
        }
        // Outline.setPath requires API 30. Example: cached bounds 100x50 with a 101x50 view reuse
        // the path, while a 104x50 view forces a rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // rebuild the path when the view size drifted from the cached outline bounds
            if (Math.abs(this.drawable.outlineBounds.width() - view.getWidth()) <= 2.0f) {
                if (Math.abs(this.drawable.outlineBounds.height() - view.getHeight()) <= 2.0f) {
                    sizeChanged = false;
                }
            }
            if (this.drawable.outlinePath.isEmpty() || sizeChanged) {
                // Marks the path stale before asking the drawable to rebuild it.
                this.drawable.outlineDirty = true;
                this.drawable.rebuildOutline();
            }
            outline.setPath(this.drawable.outlinePath);
            return;
        }
        if (this.drawable.hasCornerRadius) {
            CornerRadiusMap cornerRadius = this.drawable.cornerRadius;
            if (cornerRadius != null) {
                Float topLeft = (Float) cornerRadius.radius.get(Corner.TOP_LEFT);
                outline.setRoundRect(this.drawable.getBounds(), topLeft != null ? topLeft.floatValue() : 0.0f);
                return;
            }
        }
        // Before API 30, with no corner map, the outline is the drawable's bounds with square
        // corners.
        outline.setRoundRect(this.drawable.getBounds(), 0.0f);
    }
}
