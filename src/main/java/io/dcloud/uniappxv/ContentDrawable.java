/*
 * Draws a parsed SVG through a PictureDrawable whose picture is re-rendered at the drawable's size
 * whenever its bounds change. The document's width and height are captured once at construction,
 * before sizeless documents are switched to percentage sizing. draw uses those captured values to
 * scale the picture into the bounds.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class ContentDrawable extends PictureDrawable {
    public final float lockedDocumentHeight;
    public final float lockedDocumentWidth;
    public Picture renderedPicture = null;
    public final SVG svg;

    public ContentDrawable(SVG svg) {
        super(null);
        svg.getClass();
        this.svg = svg;
        this.lockedDocumentWidth = svg.getDocumentWidth();
        float documentHeight = svg.getDocumentHeight();
        this.lockedDocumentHeight = documentHeight;
        // Documents without an intrinsic size are stretched to the drawable bounds
        if (this.lockedDocumentWidth == -1.0f || documentHeight == -1.0f) {
            // A parse failure here is swallowed, and the document keeps the size it was parsed
            // with.
            try {
                svg.setDocumentWidth("100%");
                svg.setDocumentHeight("100%");
            } catch (SVGParseException ignored) {
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.getClass();
        Picture picture = this.renderedPicture;
        // Nothing is drawn until onBoundsChange has rendered a picture at least once.
        if (picture == null) {
            return;
        }
        Rect bounds = getBounds();
        canvas.save();
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);
        float width = this.lockedDocumentWidth;
        // Scaling applies only when both captured sizes are positive. With bounds of 200 by 100
        // and a 100 by 50 document, both factors are 2. A size of -1 leaves the picture unscaled.
        if (width > 0.0f) {
            float height = this.lockedDocumentHeight;
            if (height > 0.0f) {
                canvas.scale(bounds.width() / width, bounds.height() / height);
            }
        }
        canvas.drawPicture(picture);
        canvas.restore();
    }

    @Override
    public void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        this.renderedPicture = this.svg.renderToPicture(rect.width(), rect.height());
    }
}
