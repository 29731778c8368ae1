// Stand-in for the native engine's style output: the CSS properties it knows (name, style id and
// value type), the reading of their CSS text, and the writer that puts style entries into the
// direct buffer StyleTransferManager shares with the engine, in the format of that file's header:
// key int32, type int32, payload, each entry 4-byte aligned, native byte order.
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.runtime.UniCSSDisplayType
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix3D
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformPerspective
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate3D
import io.dcloud.uniappxv.runtime.UniCSSTransformScale
import io.dcloud.uniappxv.runtime.UniCSSTransformSkew
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.utils.ValueHelper
import java.nio.ByteBuffer

/**
 * A CSS property as the engine sends it: style id, value type (StyleTransferManager.TYPE_*) and
 * the initial value it sends when the style is removed (none for a layout-only one).
 */
class CssProperty(val name: String, val id: Int, val type: Int, val initial: String? = null)

object CssProperties {
    private val list = listOf(
        CssProperty("flex-direction", 1, StyleTransferManager.TYPE_STRING),
        CssProperty("width", 6, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("height", 7, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("position", 12, StyleTransferManager.TYPE_STRING),
        CssProperty("top", 13, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("left", 14, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("margin-top", 15, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("margin-right", 16, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("margin-bottom", 17, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("margin-left", 18, StyleTransferManager.TYPE_UNIT_VALUE),
        CssProperty("padding-top", 19, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("padding-right", 20, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("padding-bottom", 21, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("padding-left", 22, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-width", 24, StyleTransferManager.TYPE_FLOAT, "0"),
        CssProperty("border-style", 25, StyleTransferManager.TYPE_BORDER_STYLE, "none"),
        CssProperty("border-top-width", 27, StyleTransferManager.TYPE_FLOAT, "0"),
        CssProperty("border-top-style", 28, StyleTransferManager.TYPE_BORDER_STYLE, "none"),
        CssProperty("border-right-width", 30, StyleTransferManager.TYPE_FLOAT, "0"),
        CssProperty("border-right-style", 31, StyleTransferManager.TYPE_BORDER_STYLE, "none"),
        CssProperty("border-bottom-width", 33, StyleTransferManager.TYPE_FLOAT, "0"),
        CssProperty("border-bottom-style", 34, StyleTransferManager.TYPE_BORDER_STYLE, "none"),
        CssProperty("border-left-width", 36, StyleTransferManager.TYPE_FLOAT, "0"),
        CssProperty("border-left-style", 37, StyleTransferManager.TYPE_BORDER_STYLE, "none"),
        CssProperty("z-index", 49, StyleTransferManager.TYPE_INT, "0"),
        CssProperty("display", 50, StyleTransferManager.TYPE_INT, "flex"),
        CssProperty("border-bottom-left-radius", 54, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-bottom-right-radius", 55, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-top-color", 56, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("border-radius", 57, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-color", 58, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("border-top-left-radius", 59, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-top-right-radius", 60, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("border-left-color", 61, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("border-bottom-color", 62, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("border-right-color", 63, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("background-color", 65, StyleTransferManager.TYPE_INT, "transparent"),
        CssProperty("font-family", 68, StyleTransferManager.TYPE_STRING),
        CssProperty("font-size", 69, StyleTransferManager.TYPE_UNIT_VALUE, "16px"),
        CssProperty("font-style", 70, StyleTransferManager.TYPE_STRING, "normal"),
        CssProperty("font-weight", 71, StyleTransferManager.TYPE_STRING, "normal"),
        CssProperty("line-height", 72, StyleTransferManager.TYPE_STRING, "normal"),
        CssProperty("letter-spacing", 73, StyleTransferManager.TYPE_UNIT_VALUE, "0px"),
        CssProperty("color", 75, StyleTransferManager.TYPE_INT, "#000000"),
        CssProperty("text-align", 76, StyleTransferManager.TYPE_STRING, "left"),
        CssProperty("text-decoration-line", 79, StyleTransferManager.TYPE_INT, "none"),
        CssProperty("text-overflow", 82, StyleTransferManager.TYPE_STRING, "clip"),
        CssProperty("text-shadow", 83, StyleTransferManager.TYPE_STRING),
        CssProperty("white-space", 84, StyleTransferManager.TYPE_STRING, "normal"),
        CssProperty("opacity", 93, StyleTransferManager.TYPE_FLOAT, "1"),
    )
    private val byName = list.associateBy { it.name }
    private val byId = list.associateBy { it.id }

    private val borderStyles = setOf("none", "solid", "dashed", "dotted")

    fun byName(name: String): CssProperty? = byName[name]
    fun byId(id: Int): CssProperty? = byId[id]

    /** The longhands a shorthand sets, each with its part of the value; a longhand as it is. */
    fun expand(name: String, value: String): List<Pair<String, String>> {
        val parts = value.trim().split(Regex("\\s+"))
        return when (name) {
            "margin", "padding" -> {
                val (t, r, b, l) = boxSides(parts)
                listOf("$name-top" to t, "$name-right" to r, "$name-bottom" to b, "$name-left" to l)
            }
            "border", "border-top", "border-right", "border-bottom", "border-left" -> {
                val width = parts.firstOrNull { it[0].isDigit() || it[0] == '.' } ?: "0"
                val style = parts.firstOrNull { it in borderStyles } ?: "none"
                val color = parts.firstOrNull { it != width && it != style } ?: "#000000"
                listOf("$name-width" to width, "$name-style" to style, "$name-color" to color)
            }
            else -> listOf(name to value.trim())
        }
    }

    private fun boxSides(p: List<String>): List<String> = when (p.size) {
        1 -> listOf(p[0], p[0], p[0], p[0])
        2 -> listOf(p[0], p[1], p[0], p[1])
        3 -> listOf(p[0], p[1], p[2], p[1])
        else -> p.take(4)
    }

    /** A length as value and unit code: 2 px, 4 %, 0 a bare number; null for auto or no length. */
    fun length(text: String?): Pair<Float, Int>? {
        val t = text?.trim() ?: return null
        return when {
            t.endsWith("px") -> t.dropLast(2).toFloatOrNull()?.let { it to 2 }
            t.endsWith("%") -> t.dropLast(1).toFloatOrNull()?.let { it to 4 }
            else -> t.toFloatOrNull()?.let { it to 0 }
        }
    }
}

/** Writes style entries from the start of the shared buffer; count is the number written. */
class StyleBufferWriter(private val buffer: ByteBuffer) {
    var count = 0
        private set

    init {
        buffer.clear()
    }

    private fun head(key: Int, type: Int) {
        buffer.putInt(key).putInt(type)
        count++
    }

    /** The entry for a property from its CSS text, as the property's value type needs. */
    fun putCss(property: CssProperty, text: String) {
        when (property.type) {
            StyleTransferManager.TYPE_UNIT_VALUE -> CssProperties.length(text)?.let { (v, unit) -> putUnitValue(property.id, v, unit) }
            StyleTransferManager.TYPE_FLOAT -> putFloat(property.id, ValueHelper.getFloat(text))
            StyleTransferManager.TYPE_INT -> putInt(property.id, when {
                property.name.endsWith("color") -> text.toIntOrNull() ?: ValueHelper.valueToColor(text)
                property.name == "display" -> UniCSSDisplayType.from(text)
                property.name == "text-decoration-line" -> listOf("none", "underline", "overline", "line-through").indexOf(text)
                else -> ValueHelper.getInt(text)
            })
            StyleTransferManager.TYPE_BORDER_STYLE -> putBorderStyle(property.id, UniNativeBorderStyle.from(text))
            else -> putString(property.id, text)
        }
    }

    fun putFloat(key: Int, value: Float) {
        head(key, StyleTransferManager.TYPE_FLOAT)
        buffer.putFloat(value)
    }

    fun putString(key: Int, value: String) {
        head(key, StyleTransferManager.TYPE_STRING)
        val bytes = value.toByteArray(Charsets.UTF_8)
        buffer.putInt(bytes.size).put(bytes)
        pad(bytes.size)
    }

    fun putInt(key: Int, value: Int) {
        head(key, StyleTransferManager.TYPE_INT)
        buffer.putInt(value)
    }

    fun putUnitValue(key: Int, value: Float, unit: Int) {
        head(key, StyleTransferManager.TYPE_UNIT_VALUE)
        buffer.putFloat(value).putInt(unit)
    }

    fun putBorderStyle(key: Int, style: Int) {
        head(key, StyleTransferManager.TYPE_BORDER_STYLE)
        buffer.putInt(style)
    }

    /** A CSS property id (type 7): one byte and three of padding. */
    fun putPropertyId(key: Int, value: Int) {
        head(key, StyleTransferManager.TYPE_CSS_PROPERTY_ID)
        buffer.put(value.toByte())
        pad(1)
    }

    fun putPropertyIds(key: Int, values: IntArray) {
        head(key, StyleTransferManager.TYPE_CSS_PROPERTY_ID_ARRAY)
        buffer.putInt(values.size)
        values.forEach { buffer.put(it.toByte()); pad(1) }
    }

    fun putInts(key: Int, values: IntArray) {
        head(key, StyleTransferManager.TYPE_INT_ARRAY)
        buffer.putInt(values.size)
        values.forEach { buffer.putInt(it) }
    }

    fun putFloats(key: Int, values: FloatArray) {
        head(key, StyleTransferManager.TYPE_FLOAT_ARRAY)
        buffer.putInt(values.size)
        values.forEach { buffer.putFloat(it) }
    }

    fun putDoubles(key: Int, values: DoubleArray) {
        head(key, StyleTransferManager.TYPE_DOUBLE_ARRAY)
        buffer.putInt(values.size)
        values.forEach { buffer.putDouble(it) }
    }

    fun putTextDecoration(key: Int, decoration: Int) {
        head(key, StyleTransferManager.TYPE_TEXT_DECORATION)
        buffer.putInt(decoration).putInt(0).putInt(0).putInt(0)
    }

    fun putTransitions(key: Int, transitions: List<UniCSSTransition>) {
        head(key, StyleTransferManager.TYPE_TRANSITION)
        buffer.putInt(transitions.size)
        for (t in transitions) {
            buffer.putFloat(t.duration).putFloat(t.delay).putInt(t.property)
            putTiming(t.timingFunction)
        }
    }

    fun putTimingFunction(key: Int, timing: UniCSSTransitionTimingFunction) {
        head(key, StyleTransferManager.TYPE_TIMING_FUNCTION)
        putTiming(timing)
    }

    private fun putTiming(timing: UniCSSTransitionTimingFunction) {
        buffer.putInt(timing.type)
        timing.bezier?.let { buffer.putFloat(it.x1).putFloat(it.y1).putFloat(it.x2).putFloat(it.y2) }
    }

    /** Each item: its type, then its numbers or (present, value, unit) tuples. */
    fun putTransforms(key: Int, transforms: List<Any>) {
        head(key, StyleTransferManager.TYPE_TRANSFORM)
        buffer.putInt(transforms.size)
        for (t in transforms) {
            when (t) {
                is UniCSSTransformMatrix -> buffer.putInt(0).putFloat(t.a).putFloat(t.b).putFloat(t.c).putFloat(t.d).putFloat(t.e).putFloat(t.f)
                is UniCSSTransformMatrix3D -> {
                    buffer.putInt(1)
                    t.matrix.forEach { row -> row.forEach { buffer.putFloat(it.toFloat()) } }
                }
                is UniCSSTransformPerspective -> { buffer.putInt(2); putTuple(t.distance) }
                is UniCSSTransformRotate -> { buffer.putInt(t.type); putTuple(t.a) }
                is UniCSSTransformRotate3D -> {
                    buffer.putInt(t.type)
                    listOf(t.x, t.y, t.z).forEach { v -> putTuple(v?.let { UniCSSUnitValue(it, 0) }) }
                    putTuple(t.a)
                }
                is UniCSSTransformScale -> { buffer.putInt(t.type); putTuple(t.x); putTuple(t.y); putTuple(t.z) }
                is UniCSSTransformSkew -> { buffer.putInt(t.type); putTuple(t.x); putTuple(t.y) }
                is UniCSSTransformTranslate -> { buffer.putInt(t.type); putTuple(t.x); putTuple(t.y); putTuple(t.z) }
            }
        }
    }

    /** null for no gradient. */
    fun putLinearGradient(key: Int, gradient: UniNativeLinearGradient?) {
        head(key, StyleTransferManager.TYPE_BACKGROUND_IMAGE)
        if (gradient == null) {
            buffer.putInt(0)
            return
        }
        buffer.putInt(1).putInt(gradient.direction).putInt(gradient.colorStops.size)
        for (stop in gradient.colorStops) {
            buffer.putInt(stop.color).putInt(if (stop.offset < 0f) 0 else 1).putFloat(stop.offset)
        }
    }

    fun putTextShadow(key: Int, shadow: UniCSSTextShadow) {
        head(key, StyleTransferManager.TYPE_TEXT_SHADOW)
        buffer.putInt(if (shadow.color != null) 1 else 0).putInt(shadow.color ?: 0)
            .putFloat(shadow.offsetX).putFloat(shadow.offsetY).putFloat(shadow.blurRadius)
    }

    fun putTransformOrigin(key: Int, origin: UniCSSTransformOrigin) {
        head(key, StyleTransferManager.TYPE_TRANSFORM_ORIGIN)
        putTuple(origin.x)
        putTuple(origin.y)
        putTuple(origin.z)
    }

    fun putBoxShadow(key: Int, shadow: UniNativeBoxShadow) {
        head(key, StyleTransferManager.TYPE_BOX_SHADOW)
        buffer.putInt(if (shadow.hasValue) 1 else 0).putFloat(shadow.inset).putFloat(shadow.offsetX)
            .putFloat(shadow.offsetY).putFloat(shadow.blurRadius).putInt(shadow.color)
    }

    private fun putTuple(value: UniCSSUnitValue?) {
        buffer.putInt(if (value != null) 1 else 0).putFloat(value?.value ?: 0f).putInt(value?.unit ?: 0)
    }

    private fun pad(length: Int) {
        repeat((4 - length % 4) % 4) { buffer.put(0) }
    }
}
