/*
 * Holds mutable left, top, right and bottom floats, plus a flag that is true only after all four
 * were set from one value.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.RectF

data class UniLTRB(
    var left: Float,
    var top: Float,
    var right: Float,
    var bottom: Float
) {
    /**
     * Declared outside the primary constructor, so equals, hashCode and copy ignore it; a copy
     * always starts with false.
     */
    var isUniform: Boolean = false

    constructor(all: Float) : this(all, all, all, all) {
        isUniform = true
    }

    fun add(values: RectF) {
        left += values.left
        top += values.top
        right += values.right
        bottom += values.bottom
        // Cleared even if the sums happen to be equal.
        isUniform = false
    }

    fun setAll(all: Float) {
        left = all
        top = all
        right = all
        bottom = all
        isUniform = true
    }
}
