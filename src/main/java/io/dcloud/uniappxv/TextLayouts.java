package io.dcloud.uniappxv;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.LruCache;

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode;
import io.dcloud.uniappxv.runtime.UniElement;
import io.dcloud.uniappxv.runtime.UniPage;
import io.dcloud.uniappxv.runtime.UniTextElementImpl;
import io.dcloud.uniappxv.runtime.UniTextLayout;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uniappxv.utils.TypefaceManager;
import io.dcloud.uniappxv.utils.ValueHelper;

/**
 * Text layout helpers:
 *
 * - createBoringLayout : single-line text, fast path
 * - createStaticLayout : multi-line text with line limit and ellipsize
 * - applySpans : turn a UniTextLayout tree into a SpannableStringBuilder
 */
public abstract class TextLayouts {
    /**
     * Methods here copy this paint before changing size, color, spacing or shadow, so this
     * instance is only read in this file.
     */
    public static final TextPaint sharedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * LRU cache for BoringLayout.Metrics keyed by (text, textSize, lineHeight).
     * Only used for plain text with default paint state, and only read and
     * written on the dom thread.
     */
    public static final LruCache<TextMeasureKey, BoringLayout.Metrics> boringMetricsCache
            = new LruCache<>(256);

    /**
     * With whiteSpace other than 1 or 2, a positive maxLines limits the result to maxLines lines, and maxLines of zero or less
     * means no limit. With whiteSpace of 1 or 2 the result is one line. When textOverflow is 1 the cut ends in an
     * ellipsis; otherwise the text is cut at a line end with no marker.
     */
    public static StaticLayout createStaticLayout(
            CharSequence spannable,
            TextLayoutHolder holder,
            int measuredWidth,
            UniNativeMeasureMode widthMode
    ) {
        TextPaint paint = new TextPaint(sharedPaint);
        // 非 Exactly 模式下，宽度不超过文本的期望宽度（向上取整）。
        int effectiveMaxWidth = widthMode == UniNativeMeasureMode.Exactly
                ? measuredWidth
                : Math.min(measuredWidth, (int) (float) Math.ceil(Layout.getDesiredWidth(spannable, paint)));

        if (holder.whiteSpace != 1 && holder.whiteSpace != 2) {
            if (holder.maxLines > 0) {
                if (holder.textOverflow == 1) {
                    return ellipsizeToLines(spannable, holder, paint, effectiveMaxWidth, holder.maxLines);
                }
                StaticLayout layout = buildStaticLayout(spannable, holder, paint, effectiveMaxWidth);
                if (layout.getLineCount() > holder.maxLines) {
                    // Line 60 guarantees maxLines >= 1, so maxLines - 1 is a valid line index. Rebuilding from
                    // the prefix drops the overflow lines instead of just hiding them.
                    int endIndex = layout.getLineEnd(holder.maxLines - 1);
                    CharSequence trimmed = spannable.subSequence(0, endIndex);
                    return buildStaticLayout(trimmed, holder, paint, effectiveMaxWidth);
                }
                return layout;
            }
            return buildStaticLayout(spannable, holder, paint, effectiveMaxWidth);
        }

        if (holder.textOverflow == 1) {
            return ellipsizeToLines(spannable, holder, paint, effectiveMaxWidth, 1);
        }

        StaticLayout layout = buildStaticLayout(spannable, holder, paint, effectiveMaxWidth);
        if (layout.getLineCount() > 1) {
            int endIndex = layout.getLineEnd(0);
            CharSequence trimmed = spannable.subSequence(0, endIndex);
            return buildStaticLayout(trimmed, holder, paint, effectiveMaxWidth);
        }
        return layout;
    }

    /**
     * Construct a TextPaint mirroring the holder's text size, letter spacing and font.
     */
    public static TextPaint createPaint(TextLayoutHolder holder, UniPage page) {
        TextPaint paint = new TextPaint(sharedPaint);
        if (holder.fontSize > 0) {
            paint.setTextSize(holder.fontSize);
        }
        if (holder.letterSpacing != 0) {
            // Letter spacing in ems is pixels divided by the paint's text size. For example, letterSpacing = 2
            // and a size of 16 give 0.125.
            paint.setLetterSpacing(holder.letterSpacing / paint.getTextSize());
        }
        // Font family / style / weight are only applied when any of them is set.
        if (holder.fontStyle != -1 || holder.fontWeight != -1 || holder.fontFamily != null) {
            // Integer.MIN_VALUE stands for no page id when the page is not a Page.
            int pageId = page instanceof Page ? ((Page) page).pageId
                    : Integer.MIN_VALUE;
            TypefaceManager.INSTANCE.apply(
                    paint, holder.fontStyle, holder.fontWeight, holder.fontFamily,
                    page.getAppId(), pageId);
        }
        return paint;
    }

    // Build a BoringLayout for single-line text. Returns null when BoringLayout
    // doesn't apply.
    public static BoringLayout createBoringLayout(
            TextLayoutHolder holder,
            int measuredWidth,
            UniNativeMeasureMode widthMode,
            UniPage page
    ) {
        // A shadow together with a text decoration is not handled here.
        if (holder.textShadow != null && holder.textDecorationLine != 0) return null;

        TextPaint paint = createPaint(holder, page);
        // Rounded up, so 20.2 gives 21. A negative lineHeight stays negative and skips the adjustments at
        // lines 167 and 172.
        int lineHeight = (int) (float) Math.ceil(holder.lineHeight);

        // Metrics are cached only for plain text with default paint state.
        TextMeasureKey key = null;
        // The cache key holds only the text, size and line height, so anything else that could
        // change the metrics must rule caching out. Texts over 256 chars are never cached.
        boolean cacheable = holder.text != null
                && holder.text.length() <= 256
                && holder.fontFamily == null
                && holder.fontStyle == -1
                && holder.fontWeight == -1
                && holder.letterSpacing == 0
                && holder.textShadow == null
                && holder.backgroundColor == 0
                && holder.textDecorationLine == 0
                && paint.getTypeface() == null
                && paint.getTextScaleX() == 1.0f
                && paint.getTextSkewX() == 0
                && !paint.isFakeBoldText()
                && paint.getLetterSpacing() == 0;

        // Cache is restricted to the dom thread (see boringMetricsCache doc).
        LruCache<TextMeasureKey, BoringLayout.Metrics> cache =
                (cacheable && ThreadManager.INSTANCE.isDomThread()) ? boringMetricsCache : null;

        BoringLayout.Metrics metrics = null;
        if (cacheable) {
            // The size is keyed by its exact float bits, so sizes that differ by any amount never
            // share an entry.
            key = new TextMeasureKey(holder.text, Float.floatToIntBits(paint.getTextSize()), lineHeight);
            // Clone the hit so later writes never touch the cached instance.
            if (cache != null) {
                BoringLayout.Metrics cached = cache.get(key);
                if (cached != null) {
                    BoringLayout.Metrics clone = new BoringLayout.Metrics();
                    clone.width = cached.width;
                    clone.ascent = cached.ascent;
                    clone.descent = cached.descent;
                    clone.top = cached.top;
                    clone.bottom = cached.bottom;
                    clone.leading = cached.leading;
                    metrics = clone;
                }
            }
        }

        if (metrics == null) {
            // A null result means the text cannot use a BoringLayout (for example, it has a line
            // break), and nothing is cached.
            metrics = BoringLayout.isBoring(holder.text, paint);
            if (metrics != null) {
                // Example with ascent -15 and descent 4: line height 3 gives [0, 3]; line height
                // 16 keeps the descent and gives ascent -12; line height 24 adds 5, with 2 above
                // and 3 below, giving [-17, 7]. The odd pixel always goes below.
                if (lineHeight >= 0 && lineHeight < metrics.descent) {
                    metrics.ascent = 0;
                    metrics.descent = lineHeight;
                    metrics.top = 0;
                    metrics.bottom = lineHeight;
                } else if (lineHeight >= 0) {
                    int textHeight = metrics.descent - metrics.ascent;
                    if (lineHeight < textHeight) {
                        metrics.ascent = metrics.descent - lineHeight;
                        metrics.top = metrics.ascent;
                        metrics.bottom = metrics.descent;
                    } else {
                        int maxDiff = lineHeight - textHeight;
                        metrics.ascent -= maxDiff / 2;
                        metrics.descent += (int) (float) Math.ceil(maxDiff / 2f);
                        metrics.top = metrics.ascent;
                        metrics.bottom = metrics.descent;
                    }
                }
                // The stored value already includes the line-height adjustment; line height is
                // part of the key, so this stays consistent.
                if (cacheable && cache != null) {
                    // Store a clone so the cached metrics stay unchanged.
                    BoringLayout.Metrics clone = new BoringLayout.Metrics();
                    clone.width = metrics.width;
                    clone.ascent = metrics.ascent;
                    clone.descent = metrics.descent;
                    clone.top = metrics.top;
                    clone.bottom = metrics.bottom;
                    clone.leading = metrics.leading;
                    cache.put(key, clone);
                }
            }
        }

        if (metrics == null) {
            // isBoring returned null — not single-line boring text.
            return null;
        }
        // Overflowing text with textOverflow of 1 and a text decoration is never built here.
        if (metrics.width > measuredWidth && holder.textOverflow == 1 && holder.textDecorationLine != 0) {
            return null;
        }
        // A layout is built only when the text fits, when whiteSpace is 1 or 2, or when maxLines is 1. Every other
        // case falls through to null at the end.
        if (metrics.width <= measuredWidth || (holder.whiteSpace == 1 || holder.whiteSpace == 2) || holder.maxLines == 1) {
            int effectiveColor = holder.color;
            // The paint is left alone for BLACK, since that matches the default Paint color.
            if (effectiveColor != Color.BLACK) {
                paint.setColor(effectiveColor);
            }
            switch (holder.textDecorationLine) {
                case 1 -> paint.setUnderlineText(true);
                case 3 -> paint.setStrikeThruText(true);
            }
            if (holder.textShadow != null) {
                float blur = ValueHelper.INSTANCE.value2px(holder.textShadow.getBlurRadius());
                // Paint.setShadowLayer removes the shadow when the radius is 0, so the smallest
                // float keeps a sharp shadow instead.
                float radius = blur == 0f ? Float.MIN_VALUE : blur;
                float dx = ValueHelper.INSTANCE.value2px(holder.textShadow.getOffsetX());
                float dy = ValueHelper.INSTANCE.value2px(holder.textShadow.getOffsetY());
                Integer sc = holder.textShadow.getColor();
                // Integer.MIN_VALUE marks an unset shadow color, which falls back to the text
                // color.
                if (sc == null || sc == Integer.MIN_VALUE) sc = holder.color;
                paint.setShadowLayer(radius, dx, dy, sc);
            }
            // Background color goes in as a span over the whole text.
            CharSequence text = holder.text;
            if (holder.backgroundColor != Color.TRANSPARENT) {
                SpannableStringBuilder sb = new SpannableStringBuilder(holder.text);
                sb.setSpan(new BackgroundColorSpan(holder.backgroundColor), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                text = sb;
            }
            // Under AtMost with whiteSpace of 1 or 2, the width is the full text width and may exceed
            // measuredWidth.
            int adaptiveWidth;
            switch (widthMode) {
                case AtMost:
                    adaptiveWidth = (holder.whiteSpace != 1 && holder.whiteSpace != 2)
                            ? Math.min(measuredWidth, metrics.width)
                            : metrics.width;
                    break;
                case Exactly:
                    adaptiveWidth = measuredWidth;
                    break;
                default:
                    adaptiveWidth = metrics.width;
            }
            // Overflowing text is always laid out with ALIGN_NORMAL. The alignment field is used
            // only when the text fits.
            if (metrics.width > measuredWidth) {
                if (holder.textOverflow == 1) {
                    return BoringLayout.make(
                            text,
                            paint,
                            adaptiveWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            1.0f,
                            0.0f,
                            metrics,
                            true,
                            TextUtils.TruncateAt.END,
                            measuredWidth
                    );
                }
                return BoringLayout.make(
                        text,
                        paint,
                        adaptiveWidth,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.0f,
                        0.0f,
                        metrics,
                        true
                );
            }
            return BoringLayout.make(
                    text,
                    paint,
                    adaptiveWidth,
                    holder.alignment,
                    1.0f,
                    0.0f,
                    metrics,
                    true
            );
        }
        return null;
    }

    // Fill a (possibly non-empty) SpannableStringBuilder from a UniTextLayout tree.
    public static void applySpans(SpannableStringBuilder sb, TextLayoutHolder holder, UniPage page) {
        // Spans cover only [start, end), this node's own text, so spans from earlier nodes are
        // untouched. A null text appends nothing and adds no spans, but the children are still
        // visited.
        int start = sb.length();
        CharSequence text = holder.text;
        sb.append(text != null ? text : "");
        int end = sb.length();

        // Every span here is INCLUSIVE_EXCLUSIVE, so text appended later at end does not inherit
        // this node's styling.
        if (start < end) {
            if (holder.color != Color.BLACK) {
                sb.setSpan(new ForegroundColorSpan(holder.color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (holder.backgroundColor != Color.TRANSPARENT) {
                sb.setSpan(new BackgroundColorSpan(holder.backgroundColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // The size is truncated, so 15.7 gives a 15px span, and sizes below 1 add no span.
            if (((int) holder.fontSize) > 0) {
                sb.setSpan(new AbsoluteSizeSpan((int) holder.fontSize), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (holder.lineHeight >= 0) {
                sb.setSpan(new CssLineHeightSpan(holder.lineHeight), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            boolean hasFontState = holder.fontStyle != -1
                    || holder.fontWeight != -1
                    || holder.fontFamily != null;
            if (hasFontState) {
                int pageId = page instanceof Page ? ((Page) page).pageId
                        : Integer.MIN_VALUE;
                sb.setSpan(
                        new FontSpan(
                                holder.fontStyle, holder.fontWeight, holder.fontFamily,
                                page.getAppId(), pageId),
                        start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                );
            }
            if (holder.letterSpacing != 0) {
                sb.setSpan(new LetterSpacingSpan(holder.letterSpacing), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            switch (holder.textDecorationLine) {
                case 1:
                    sb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
                case 3:
                    sb.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
            }
            // Text shadow as a span; a zero blur radius becomes Float.MIN_VALUE
            // and a missing color falls back to the text color.
            if (holder.textShadow != null) {
                float dx = ValueHelper.INSTANCE.value2px(holder.textShadow.getOffsetX());
                float dy = ValueHelper.INSTANCE.value2px(holder.textShadow.getOffsetY());
                float blur = ValueHelper.INSTANCE.value2px(holder.textShadow.getBlurRadius());
                if (blur == 0f) blur = Float.MIN_VALUE;
                Integer sc = holder.textShadow.getColor();
                if (sc == null || sc == Integer.MIN_VALUE) sc = holder.color;
                sb.setSpan(
                        new TextShadowSpan(dx, dy, blur, sc),
                        start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                );
            }
            // Attach the originating text element, when it can still be found
            // on the page, to the text range.
            UniElement ownerWindow = (page instanceof Page)
                    ? ((ElementManager) ((Page) page).elementManager.getValue()).findElement(holder.nodeId)
                    : null;
            UniTextElementImpl ownerLeaf = ownerWindow instanceof UniTextElementImpl
                    ? (UniTextElementImpl) ownerWindow : null;
            if (ownerLeaf != null) {
                sb.setSpan(new ElementSpan(ownerLeaf), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // The walk is depth first. Each child is appended after its parent's text, and children
        // that are not TextLayoutHolder are skipped.
        java.util.List<UniTextLayout> children = holder.appended != null
                ? holder.appended : java.util.Collections.emptyList();
        for (UniTextLayout child : children) {
            if (child instanceof TextLayoutHolder) {
                applySpans(sb, (TextLayoutHolder) child, page);
            }
        }
    }

    // Build a StaticLayout with the holder's alignment and font padding included.
    public static StaticLayout buildStaticLayout(
            CharSequence text,
            TextLayoutHolder holder,
            TextPaint paint,
            int constraint
    ) {
        // Font padding is always included, so the top and bottom lines get the font's extra space.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, constraint)
                .setAlignment(holder.alignment)
                .setIncludePad(true)
                .build();
    }

    /**
     * maxLines must be at least 1, because getLineStart(maxLines - 1) is called. Spans on text are
     * kept in every trial copy.
     */
    public static StaticLayout ellipsizeToLines(
            CharSequence text,
            TextLayoutHolder holder,
            TextPaint paint,
            int constraint,
            int maxLines
    ) {
        StaticLayout first = buildStaticLayout(text, holder, paint, constraint);
        if (first.getLineCount() <= maxLines) {
            return first;
        }

        int start = first.getLineStart(maxLines - 1);
        CharSequence tail = text.subSequence(start, text.length());
        // The first guess is the start of the last allowed line plus the length of that line's
        // ellipsized tail. For example, 40 + 10 gives a cut at 50.
        int len = start + TextUtils.ellipsize(tail, paint, constraint, TextUtils.TruncateAt.END).length();
        // Each step drops one character and rebuilds a full layout, so the cost grows with the
        // characters removed. If len reaches start, the last line is just the ellipsis.
        while (start < len) {
            CharSequence trial = new SpannableStringBuilder(text)
                    .replace(len, text.length(), "…");
            if (buildStaticLayout(trial, holder, paint, constraint).getLineCount() <= maxLines) {
                break;
            }
            len -= 1;
        }

        CharSequence ellipsized = new SpannableStringBuilder(text)
                .replace(len, text.length(), "…");
        return buildStaticLayout(ellipsized, holder, paint, constraint);
    }

}
