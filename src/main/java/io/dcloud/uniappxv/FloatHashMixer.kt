package io.dcloud.uniappxv

/** One step of a data-class style hash over a Float field: (acc + hash(v)) * m. */
object FloatHashMixer {
    /**
     * A Float's hash is its bit pattern, so 0.0f and -0.0f hash differently.
     */
    @JvmStatic
    fun mix(value: Float, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier
}
