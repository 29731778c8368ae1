/*
 * setRadius stores CSS values and empties resolvedBounds; computeBounds then resolves them to px
 * for one rect and caches the result in cornerRadius, which cornerRadii and rebuildOutline read.
 * draw fills the outer round rect with the background, then builds the border as a ring, the outer
 * shape minus the outer rect inset by each side's width. The ring is filled in one pass when all
 * sides match, else side by side through a clip per side. outlinePath only changes in
 * rebuildOutline, and only while outlineDirty is set.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.EnumMap

/**
 * The background of an element's view: its background colour inside the rounded border box, and
 * its border, each side with its own width (px), colour and UniNativeBorderStyle. Radii are kept
 * as CSS values and resolved against the bounds (% of the shorter side), scaled down together when
 * two of them would overlap along a side.
 */
class BorderDrawable : Drawable() {
    @JvmField var backgroundColor = Color.TRANSPARENT

    /** left, top, right, bottom */
    @JvmField val widths = FloatArray(4)
    /**
     * Defaults are black and solid, so a side given only a width draws a black solid border.
     */
    @JvmField val colors = IntArray(4) { Color.BLACK }
    @JvmField val styles = IntArray(4) { UniNativeBorderStyle.SOLID }

    /**
     * Only the four real corners are keys; setRadius expands ALL into them.
     */
    private val radiusValues = EnumMap<Corner, UniCSSUnitValue>(Corner::class.java)
    @JvmField var cornerRadius: CornerRadiusMap? = null
    @JvmField var hasCornerRadius = false

    @JvmField val outlineBounds = RectF()
    @JvmField val outlinePath = Path()
    /**
     * Set by setRadius and by computeBounds for a rect other than outlineBounds; only
     * rebuildOutline clears it.
     */
    @JvmField var outlineDirty = true

    /**
     * The rect cornerRadius was resolved for; it is the cache key of computeBounds.
     */
    private val resolvedBounds = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setRadius(corner: Corner, value: UniCSSUnitValue?) {
        if (corner == Corner.ALL) {
            listOf(Corner.TOP_LEFT, Corner.TOP_RIGHT, Corner.BOTTOM_LEFT, Corner.BOTTOM_RIGHT).forEach { setRadius(it, value) }
            return
        }
        if (value == null) radiusValues.remove(corner) else radiusValues[corner] = value
        // Emptying the cache key makes the next computeBounds for a non-empty rect recompute, even
        // for the same bounds.
        resolvedBounds.setEmpty()
        outlineDirty = true
        invalidateSelf()
    }

    /** Resolves the radii for rect into cornerRadius. */
    fun computeBounds(rect: RectF) {
        // Same rect and radii already resolved: the cached cornerRadius stands.
        if (rect == resolvedBounds && cornerRadius != null) return
        resolvedBounds.set(rect)
        val w = rect.width()
        val h = rect.height()
        val px = EnumMap<Corner, Float>(Corner::class.java)
        for (corner in listOf(Corner.TOP_LEFT, Corner.TOP_RIGHT, Corner.BOTTOM_LEFT, Corner.BOTTOM_RIGHT)) {
            val v = radiusValues[corner]
            // Unit 4 is a share of the shorter side: 50 on a 200 × 100 rect gives 50 px. Unit 3
            // goes through rpx2px on a 750 base, other units through value2px, no value gives 0,
            // and negatives are clamped to 0.
            px[corner] = when (v?.unit) {
                null -> 0f
                4 -> v.value * minOf(w, h) / 100f
                3 -> ValueHelper.rpx2px(v.value, 750f)
                else -> ValueHelper.value2px(v.value)
            }.coerceAtLeast(0f)
        }
        val tl = px[Corner.TOP_LEFT]!!
        val tr = px[Corner.TOP_RIGHT]!!
        val bl = px[Corner.BOTTOM_LEFT]!!
        val br = px[Corner.BOTTOM_RIGHT]!!
        // One factor shrinks all four radii when any side's two radii exceed its length: tl 80 and
        // tr 60 on w 100 give scale 100 / 140 ≈ 0.714, so 57.1 and 42.9, and the other corners
        // shrink by the same factor.
        var scale = 1f
        if (tl + tr > w) scale = minOf(scale, w / (tl + tr))
        if (bl + br > w) scale = minOf(scale, w / (bl + br))
        if (tl + bl > h) scale = minOf(scale, h / (tl + bl))
        if (tr + br > h) scale = minOf(scale, h / (tr + br))
        val map = CornerRadiusMap()
        map.putRadius(Corner.TOP_LEFT, tl * scale)
        map.putRadius(Corner.TOP_RIGHT, tr * scale)
        map.putRadius(Corner.BOTTOM_LEFT, bl * scale)
        map.putRadius(Corner.BOTTOM_RIGHT, br * scale)
        cornerRadius = map
        hasCornerRadius = tl + tr + bl + br > 0f
        // Radii resolved for other bounds than the outline was built on mean the outline is stale.
        if (rect != outlineBounds) outlineDirty = true
    }

    /** The eight radii of a round rect over rect: top-left, top-right, bottom-right, bottom-left. */
    fun cornerRadii(rect: RectF): FloatArray {
        computeBounds(rect)
        // computeBounds has just set or confirmed cornerRadius, so it is non-null here.
        val r = cornerRadius!!.radius
        val tl = r[Corner.TOP_LEFT] ?: 0f
        val tr = r[Corner.TOP_RIGHT] ?: 0f
        val br = r[Corner.BOTTOM_RIGHT] ?: 0f
        val bl = r[Corner.BOTTOM_LEFT] ?: 0f
        return floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
    }

    fun rebuildOutline() {
        // The outline is built from the drawable's current bounds, not from resolvedBounds.
        if (!outlineDirty) return
        val rect = RectF(bounds)
        outlinePath.reset()
        outlinePath.addRoundRect(rect, cornerRadii(rect), Path.Direction.CW)
        outlineBounds.set(rect)
        outlineDirty = false
    }

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        // An empty box draws neither background nor border.
        if (rect.isEmpty) return
        val radii = cornerRadii(rect)
        val outer = Path().apply { addRoundRect(rect, radii, Path.Direction.CW) }
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        if (Color.alpha(backgroundColor) != 0) {
            paint.color = backgroundColor
            canvas.drawPath(outer, paint)
        }
        // A side shows only with a positive width, a style other than NONE and a colour not fully
        // transparent.
        val shown = BooleanArray(4) { widths[it] > 0f && styles[it] != UniNativeBorderStyle.NONE && Color.alpha(colors[it]) != 0 }
        if (shown.none { it }) return
        val (l, t, r, b) = listOf(widths[0], widths[1], widths[2], widths[3])
        val inner = RectF(rect.left + l, rect.top + t, rect.right - r, rect.bottom - b)
        // Each inner radius is the outer one minus the width of the side it runs along, clamped at
        // 0: a top-left radius of 10 with left 4 and top 2 gives 6 across and 8 down.
        val innerRadii = floatArrayOf(
            radii[0] - l, radii[1] - t, radii[2] - r, radii[3] - t,
            radii[4] - r, radii[5] - b, radii[6] - l, radii[7] - b,
        ).map { it.coerceAtLeast(0f) }.toFloatArray()
        val ring = Path(outer)
        // Borders wider than the box leave inner empty, and the ring is then the whole outer
        // shape.
        if (!inner.isEmpty) {
            ring.op(Path().apply { addRoundRect(inner, innerRadii, Path.Direction.CW) }, Path.Op.DIFFERENCE)
        }
        // All four sides shown, solid and of one colour: the ring is filled once, with no seams at
        // the corners.
        val uniform = (0..3).all { shown[it] && colors[it] == colors[0] && styles[it] == UniNativeBorderStyle.SOLID }
        if (uniform) {
            paint.color = colors[0]
            canvas.drawPath(ring, paint)
            return
        }
        // Each side is the part of the ring between the outer and inner corners on its side.
        val sides = listOf(
            floatArrayOf(rect.left, rect.top, inner.left, inner.top, inner.left, inner.bottom, rect.left, rect.bottom),
            floatArrayOf(rect.left, rect.top, rect.right, rect.top, inner.right, inner.top, inner.left, inner.top),
            floatArrayOf(rect.right, rect.top, rect.right, rect.bottom, inner.right, inner.bottom, inner.right, inner.top),
            floatArrayOf(rect.left, rect.bottom, inner.left, inner.bottom, inner.right, inner.bottom, rect.right, rect.bottom),
        )
        for (side in 0..3) {
            if (!shown[side]) continue
            val p = sides[side]
            // For the left side the quad runs outer top-left, inner top-left, inner bottom-left,
            // outer bottom-left, so neighbouring sides meet on the diagonal through each corner.
            val clip = Path().apply {
                moveTo(p[0], p[1]); lineTo(p[2], p[3]); lineTo(p[4], p[5]); lineTo(p[6], p[7]); close()
            }
            val saved = canvas.save()
            // Clipping to both the ring and the quad keeps the paint inside the rounded band and
            // splits each corner between its two sides.
            canvas.clipPath(ring)
            canvas.clipPath(clip)
            paint.color = colors[side]
            val w = widths[side]
            if (styles[side] == UniNativeBorderStyle.SOLID) {
                canvas.drawPath(clip, paint)
            } else {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = w
                // Dashed uses a 3w dash and a 2w gap, other styles w on and w off: w 4 gives 12 /
                // 8 or 4 / 4.
                paint.pathEffect = DashPathEffect(if (styles[side] == UniNativeBorderStyle.DASHED) floatArrayOf(3 * w, 2 * w) else floatArrayOf(w, w), 0f)
                when (side) {
                    // The stroke runs along the middle of the side's band, half the width in from
                    // the outer edge, over the full length; the clips trim its ends.
                    0 -> canvas.drawLine(rect.left + w / 2, rect.top, rect.left + w / 2, rect.bottom, paint)
                    1 -> canvas.drawLine(rect.left, rect.top + w / 2, rect.right, rect.top + w / 2, paint)
                    2 -> canvas.drawLine(rect.right - w / 2, rect.top, rect.right - w / 2, rect.bottom, paint)
                    else -> canvas.drawLine(rect.left, rect.bottom - w / 2, rect.right, rect.bottom - w / 2, paint)
                }
                // Style and effect go back to a plain fill so the next side, if solid, fills its
                // quad.
                paint.style = Paint.Style.FILL
                paint.pathEffect = null
            }
            // Restoring drops both clips before the next side sets its own.
            canvas.restoreToCount(saved)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    /**
     * The one paint draws background and border alike, so the filter applies to both.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always translucent: rounded corners and a transparent background leave pixels uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
