package io.dcloud.uniappxv;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

/**
 * A box-shadow drawable. Its bounds reach past the box by the shadow's paddingLeft and paddingTop,
 * so the box itself lies at (paddingLeft, paddingTop) with the content size.
 */
public abstract class ShadowDrawableBase extends Drawable {
    public UniNativeBoxShadow shadow;
    /** The eight radii of the box, as Path.addRoundRect takes them. */
    public float[] radii;
    public int contentWidth;
    public int contentHeight;
    /**
     * One anti-aliased paint for the rounded shape. It carries the shadow's colour plus any alpha
     * and filter set on the drawable.
     */
    public final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public abstract void setShadow(UniNativeBoxShadow shadow, float[] radii, int contentWidth, int contentHeight);

    /** Drops the rendered shadow; setShadow or a change of bounds renders it again. */
    public abstract void releaseBitmap();

    @Override
    public void setAlpha(int alpha) {
        colorPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        colorPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, whatever the colour, because the rounded shape leaves parts of the
        // bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
