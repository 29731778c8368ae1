/*
 * Draws a box shadow by recording a rounded rectangle into a RenderNode and blurring it with a
 * RenderEffect. setShadow stores the parameters and re-records the node, and a bounds change or
 * becoming visible without a recording re-records it too. draw only replays the node on
 * hardware-accelerated canvases. RenderNode and RenderEffect exist only on newer API levels, so
 * callers must restrict this drawable accordingly.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

public final class RenderNodeBoxShadowDrawable extends ShadowDrawableBase {
    public final RenderNode shadowNode = new RenderNode("ShadowDrawableNode");
    public final RectF shadowRect = new RectF();
    public final Path shadowPath = new Path();

    @Override
    public final void setShadow(UniNativeBoxShadow shadow, float[] radii, int contentWidth, int contentHeight) {
        shadow.getClass();
        this.shadow = shadow;
        this.radii = radii;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        // The paint colour is taken from the shadow before rebuildShadow records with it.
        this.colorPaint.setColor(this.shadow.getColor());
        invalidateSelf();
        rebuildShadow();
    }

    public final void rebuildShadow() {
        // Only a non-positive blur counts as no blur, while spread and offsets must be exactly
        // zero. A negative spread still produces a shadow.
        boolean noShadow = this.shadow.getBlurRadius() <= 0.0f && this.shadow.getSpreadRadius() == 0.0f && this.shadow.getOffsetX() == 0.0f && this.shadow.getOffsetY() == 0.0f;
        // Empty bounds, no visible shadow or zero-sized content discard the recording, so draw
        // paints nothing.
        if (getBounds().isEmpty() || noShadow || this.contentWidth <= 0 || this.contentHeight <= 0) {
            this.shadowNode.discardDisplayList();
            return;
        }
        // The node covers the drawable's full bounds, so the blur can spread past the content
        // rectangle.
        this.shadowNode.setPosition(0, 0, getBounds().width(), getBounds().height());
        if (this.shadow.getBlurRadius() > 0.0f) {
            // The same blur radius is used on both axes, with CLAMP edge handling.
            RenderEffect blurEffect = RenderEffect.createBlurEffect(this.shadow.getBlurRadius(), this.shadow.getBlurRadius(), Shader.TileMode.CLAMP);
            blurEffect.getClass();
            this.shadowNode.setRenderEffect(blurEffect);
        } else {
            // Clears any blur left over from a previous shadow.
            this.shadowNode.setRenderEffect(null);
        }
        RecordingCanvas recordingCanvas = this.shadowNode.beginRecording();
        recordingCanvas.getClass();
        // Example: padding (10, 10), content 100x50, offset (0, 4), spread 2 give (10,10,110,60),
        // then (10,14,110,64), then an outward inset to (8,12,112,66).
        this.shadowRect.set(this.shadow.getPaddingLeft(), this.shadow.getPaddingTop(), this.shadow.getPaddingLeft() + this.contentWidth, this.shadow.getPaddingTop() + this.contentHeight);
        this.shadowRect.offset(this.shadow.getOffsetX(), this.shadow.getOffsetY());
        this.shadowRect.inset(-this.shadow.getSpreadRadius(), -this.shadow.getSpreadRadius());
        this.shadowPath.reset();
        // radii are passed straight to addRoundRect, so they must follow Path's per-corner x/y
        // layout.
        this.shadowPath.addRoundRect(this.shadowRect, this.radii, Path.Direction.CW);
        recordingCanvas.drawPath(this.shadowPath, this.colorPaint);
        this.shadowNode.endRecording();
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.getClass();
        // Software canvases draw no shadow at all.
        if (canvas.isHardwareAccelerated() && this.shadowNode.hasDisplayList()) {
            canvas.drawRenderNode(this.shadowNode);
        }
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        rect.getClass();
        super.onBoundsChange(rect);
        rebuildShadow();
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            // Re-records only when no recording exists, for example after releaseBitmap discarded
            // it.
            if (!this.shadowNode.hasDisplayList()) {
                rebuildShadow();
            }
        }
        return changed;
    }

    @Override
    public final void releaseBitmap() {
        this.shadowNode.discardDisplayList();
    }
}
