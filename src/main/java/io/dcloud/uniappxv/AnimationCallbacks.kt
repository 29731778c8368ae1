package io.dcloud.uniappxv

/** Start and end of a view animation, as AnimationCallbackAdapter forwards them. */
interface AnimationCallbacks {
    /**
     * Hears the start of the animation; onEnd hears its end.
     */
    fun onStart()
    fun onEnd()
}
