/*
 * Renders a box shadow by drawing the shadow shape into a reduced-size offscreen bitmap, then
 * scaling that bitmap back onto the canvas on every draw. setShadow and onBoundsChange mark the
 * cached bitmap dirty. The next draw rebuilds the bitmap, or drops it when there is nothing to
 * show, and then clears the flag. Inside the bitmap the content's own rounded area is erased, so
 * only the part of the shadow outside the content stays. releaseBitmap frees the cache.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

import kotlin.ranges.RangesKt;

public final class BoxShadowDrawable extends ShadowDrawableBase {
    public final Path shadowPath;
    public final Path contentPath;
    public final RectF shadowRect;
    public final RectF bitmapRect;
    /**
     * True while the cached bitmap no longer matches the current shadow, radii or bounds; only
     * draw clears it.
     */
    public boolean dirty;
    public final Paint bitmapPaint;
    public Bitmap blurBitmap;
    public final Paint clearPaint;

    public BoxShadowDrawable() {
        super();
        shadowPath = new Path();
        contentPath = new Path();
        shadowRect = new RectF();
        bitmapRect = new RectF();
        dirty = true;
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint = paint;
    }

    @Override
    public final void setShadow(UniNativeBoxShadow shadow, float[] radii, int bw, int bh) {
        this.shadow = shadow;
        this.radii = radii;
        this.contentWidth = bw;
        this.contentHeight = bh;
        this.colorPaint.setColor(shadow.getColor());
        this.invalidateSelf();
        this.dirty = true;
    }

    @Override
    public final void draw(Canvas canvas) {
        Bitmap blurBitmap;
        if(this.dirty) {
            // With no blur, no spread and no offset, the shadow rect would equal the content rect,
            // so the later clear would erase all of it; the cache is dropped instead.
            boolean noShadow = this.shadow.getBlurRadius() <= 0f && this.shadow.getSpreadRadius() == 0f && this.shadow.getOffsetX() == 0f && this.shadow.getOffsetY() == 0f;
            if(this.getBounds().isEmpty() || noShadow) {
                blurBitmap = this.blurBitmap;
                if(blurBitmap != null) {
                    blurBitmap.recycle();
                }
                this.blurBitmap = null;
            }
            else {
                // Example: padding 10, content 100x50, offset (4, 6), spread 2, blur 8. The rect
                // starts as (10, 10, 110, 60), is offset to (14, 16, 114, 66) and grows to (12,
                // 14, 116, 68); bitmapRect becomes (4, 6, 124, 76), which is 120x70 and scales to
                // 48x28.
                this.shadowRect.set(this.shadow.getPaddingLeft(), this.shadow.getPaddingTop(), ((float)this.contentWidth) + this.shadow.getPaddingLeft(), ((float)this.contentHeight) + this.shadow.getPaddingTop());
                this.shadowRect.offset(this.shadow.getOffsetX(), this.shadow.getOffsetY());
                this.shadowRect.inset(-this.shadow.getSpreadRadius(), -this.shadow.getSpreadRadius());
                this.bitmapRect.set(this.shadowRect);
                this.bitmapRect.inset(-this.shadow.getBlurRadius(), -this.shadow.getBlurRadius());
                // The shadow is rendered into a bitmap at 0.4 scale and scaled back up when drawn.
                int buffer = ((int)(this.bitmapRect.width() * 0.4f));
                int scaledHeight = ((int)(this.bitmapRect.height() * 0.4f));
                // A side shorter than one pixel after scaling, such as a width of 2 giving 0.8 and
                // then 0, cannot back a bitmap.
                if(buffer <= 0 || scaledHeight <= 0) {
                    blurBitmap = this.blurBitmap;
                    if(blurBitmap != null) {
                        blurBitmap.recycle();
                    }
                    this.blurBitmap = null;
                }
                else {
                    try {
                        Bitmap current = this.blurBitmap;
                        // The existing bitmap is reused when its size already matches; otherwise
                        // it is recycled before a new one is made.
                        if(current == null || current.getWidth() != buffer || current.getHeight() != scaledHeight) {
                            Bitmap previous = this.blurBitmap;
                            if(previous != null) {
                                previous.recycle();
                            }

                            this.blurBitmap = null;
                            // ARGB_4444 uses 16 bits per pixel, half the memory of ARGB_8888.
                            Bitmap created = Bitmap.createBitmap(buffer, scaledHeight, Bitmap.Config.ARGB_4444);
                            this.blurBitmap = created;
                        }
                    }
                    catch(OutOfMemoryError e) {
                        // On out-of-memory the cache is dropped, so this pass draws no shadow
                        // rather than failing.
                        System.gc();
                        blurBitmap = this.blurBitmap;
                        if(blurBitmap != null) {
                            blurBitmap.recycle();
                        }

                        this.blurBitmap = null;
                    }

                    Bitmap bitmapResult = this.blurBitmap;
                    if (bitmapResult != null) {
                        // A reused bitmap still holds the previous shadow, so it is wiped to
                        // transparent first.
                        bitmapResult.eraseColor(0);
                        Canvas bitmapCanvas = new Canvas(bitmapResult);
                        // Scaling before translating puts bitmapRect's top-left at the bitmap
                        // origin, so a point x lands at (x - left) * 0.4.
                        bitmapCanvas.scale(0.4f, 0.4f);
                        bitmapCanvas.translate(-this.bitmapRect.left, -this.bitmapRect.top);

                        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        shadowPaint.setColor(this.shadow.getColor());
                        shadowPaint.setStyle(Paint.Style.FILL);
                        if (this.shadow.getBlurRadius() > 0f) {
                            // Only runs for a positive blur, and lifts tiny radii to at least 0.1.
                            float blurRadius = RangesKt.coerceAtLeast(this.shadow.getBlurRadius(), 0.1f);
                            shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                        }

                        this.shadowPath.reset();
                        this.shadowPath.addRoundRect(this.shadowRect, this.radii, Path.Direction.CW);
                        bitmapCanvas.drawPath(this.shadowPath, shadowPaint);

                        // Clear the area covered by the content itself.
                        RectF contentRect = new RectF(
                                this.shadow.getPaddingLeft(),
                                this.shadow.getPaddingTop(),
                                this.shadow.getPaddingLeft() + this.contentWidth,
                                this.shadow.getPaddingTop() + this.contentHeight
                        );
                        this.contentPath.reset();
                        this.contentPath.addRoundRect(contentRect, this.radii, Path.Direction.CW);
                        // clearPaint uses CLEAR mode, so this path erases pixels instead of
                        // painting them.
                        bitmapCanvas.drawPath(this.contentPath, this.clearPaint);
                    }
                }
            }

            // Cleared even when no bitmap was made, so nothing is retried until setShadow or a
            // bounds change marks it dirty again.
            this.dirty = false;
        }

        Bitmap savedBitmap = this.blurBitmap;
        // Also skips a bitmap recycled by releaseBitmap.
        if(savedBitmap != null && !savedBitmap.isRecycled()) {
            canvas.save();
            canvas.translate(this.bitmapRect.left, this.bitmapRect.top);
            // 2.5 is the inverse of 0.4, restoring full size; the filter flag on bitmapPaint
            // smooths the upscaling.
            canvas.scale(2.5f, 2.5f);
            canvas.drawBitmap(savedBitmap, 0f, 0f, this.bitmapPaint);
            canvas.restore();
        }
    }

    @Override
    public final void onBoundsChange(Rect r) {
        super.onBoundsChange(r);
        this.dirty = true;
    }

    @Override
    public final void releaseBitmap() {
        Bitmap blurBitmap = this.blurBitmap;
        if(blurBitmap != null) {
            blurBitmap.recycle();
        }

        this.blurBitmap = null;
    }
}
