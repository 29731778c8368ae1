package io.dcloud.uniappxv

import android.graphics.Matrix
import android.os.Build

/**
 * Transform of an element that is an Android view: the defaults apply it to the view; a skew goes
 * into the animation matrix, or into skewMatrix for the view to draw with before API 29.
 */
interface TransformableView {
    var skewMatrix: Matrix?
    var transformSpec: TransformSpec

    var transform: TransformSpec?
        get() = transformSpec
        set(value) {
            // Null leaves both the stored spec and the view as they are.
            val spec = value ?: return
            transformSpec = spec
            val view = (this as? NativeViewElement)?.androidView ?: return
            // The largest camera distance keeps the rotateX and rotateY perspective as flat as it
            // can be.
            view.cameraDistance = Float.MAX_VALUE
            view.translationX = spec.translateX
            view.translationY = spec.translateY
            view.scaleX = spec.scaleX
            view.scaleY = spec.scaleY
            view.rotation = spec.rotate
            view.rotationX = spec.rotateX
            view.rotationY = spec.rotateY
            // A skew is the tangent of its angle (45° gives 1). With no skew the matrix is null,
            // which clears any earlier skew.
            val skew = if (spec.skewX == 0f && spec.skewY == 0f) null else Matrix().apply {
                setSkew(Math.tan(Math.toRadians(spec.skewX.toDouble())).toFloat(), Math.tan(Math.toRadians(spec.skewY.toDouble())).toFloat())
            }
            // setAnimationMatrix exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.setAnimationMatrix(skew)
            } else {
                skewMatrix = skew
                // Redraws, so the view draws with the new skewMatrix.
                view.invalidate()
            }
        }

    /** The pivot of the view, x then y. */
    var transformOrigin: FloatArray?
        get() = (this as? NativeViewElement)?.androidView?.let { floatArrayOf(it.pivotX, it.pivotY) }
        set(value) {
            val view = (this as? NativeViewElement)?.androidView ?: return
            // Arrays with fewer than two values are ignored.
            if (value == null || value.size < 2) return
            view.pivotX = value[0]
            view.pivotY = value[1]
        }
}
