/*
 * Text span that restyles the paint's typeface through TypefaceManager, using style, weight,
 * family, variant and flag values fixed at construction.
 */
package io.dcloud.uniappxv;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import io.dcloud.uniappxv.utils.TypefaceManager;

public final class FontSpan extends MetricAffectingSpan {
    public final int flags;
    public final String fontFamily;
    public final int style;
    public final int variant;
    public final int weight;

    public FontSpan(int style, int weight, String fontFamily, int variant, int flags) {
        this.style = style;
        this.weight = weight;
        this.fontFamily = fontFamily;
        this.variant = variant;
        this.flags = flags;
    }

    /**
     * Drawing and measuring apply the same five values, so text is laid out with the same metrics
     * it is drawn with. Changing only one of the two would put widths and drawn glyphs out of
     * step.
     */
    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.getClass();
        TypefaceManager.INSTANCE.apply(textPaint, this.style, this.weight, this.fontFamily, this.variant, this.flags);
    }

    @Override
    public final void updateMeasureState(TextPaint textPaint) {
        textPaint.getClass();
        TypefaceManager.INSTANCE.apply(textPaint, this.style, this.weight, this.fontFamily, this.variant, this.flags);
    }
}
