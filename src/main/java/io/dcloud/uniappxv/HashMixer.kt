package io.dcloud.uniappxv

/** One step of a data-class style hash over an Int field: (acc + hash(v)) * m. */
object HashMixer {
    /**
     * An Int's hash is the value itself: acc 1, value 2 and m 31 give 93.
     */
    @JvmStatic
    fun mix(value: Int, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier
}
