// Stand-in for the script runtime library's Math: written from its callers in this project.
package io.dcloud.uts

/** The script's Math, for the functions the callers use. */
object Math {
    /** The smallest argument itself (its Number class is kept); NaN if any is NaN; Infinity if none. */
    fun min(vararg values: Number): Number {
        var result: Number = Double.POSITIVE_INFINITY
        for (value in values) {
            if (value.toDouble().isNaN()) return Double.NaN
            if (value.toDouble() < result.toDouble()) result = value
        }
        return result
    }

    fun ceil(x: Number): Number = kotlin.math.ceil(x.toDouble())
}
