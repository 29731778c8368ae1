package io.dcloud.uniappxv

/** A CSS transform as separate parts; rotations and skews in degrees. */
class TransformSpec {
    @JvmField var translateX = 0f
    @JvmField var translateY = 0f
    @JvmField var translateZ = 0f
    /**
     * Scales start at 1, so a fresh spec is the identity transform.
     */
    @JvmField var scaleX = 1f
    @JvmField var scaleY = 1f
    @JvmField var rotate = 0f
    @JvmField var rotateX = 0f
    @JvmField var rotateY = 0f
    @JvmField var skewX = 0f
    @JvmField var skewY = 0f
}
