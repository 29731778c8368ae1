/*
 * Implements a Fresco scale type that scales the child uniformly by one fixed factor and places it
 * inside the parent rectangle at a fractional alignment, ignoring the focus point.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.facebook.drawee.drawable.ScalingUtils;

public final class AlignedScaleType implements ScalingUtils.ScaleType {
    public final float alignX;
    public final float alignY;
    public final float scale;

    public AlignedScaleType(float alignX, float alignY, float scale) {
        this.alignX = alignX;
        this.alignY = alignY;
        this.scale = scale;
    }

    @Override
    public Matrix getTransform(Matrix outTransform, Rect parentRect, int childWidth, int childHeight, float focusX, float focusY) {
        // Leftover space times the alignment fraction: parent left 0 and width 200, child 100 at
        // scale 1 and alignX 0.5 give offset 50, which centres it; 0 aligns left and 1 aligns
        // right.
        float xOffset = parentRect.left + (parentRect.width() - childWidth * scale) * alignX;
        float yOffset = parentRect.top + (parentRect.height() - childHeight * scale) * alignY;
        // Scale is set first and the translation is post-applied, so the offset is in parent
        // pixels and is not scaled itself.
        outTransform.setScale(scale, scale);
        outTransform.postTranslate(xOffset, yOffset);
        return outTransform;
    }
}
