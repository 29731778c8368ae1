/*
 * Applies a CSS-like transform from a TransformSpec onto an existing Matrix: translate, scale,
 * rotate, an approximate 3D tilt and skew, all about one origin. Every step is pre-concatenated,
 * so mapped points receive them in reverse order, skew first and translate last.
 */
package io.dcloud.uniappxv;

import android.graphics.Camera;
import android.graphics.Matrix;

public abstract class TransformMatrixUtils {
    public static void applyTransform(
            Matrix matrix,
            TransformSpec spec,
            float[] origin) {

        // Missing origin entries default to 0, so an empty array pivots at the top-left corner.
        final float originX = 0 < origin.length ? origin[0] : 0f;
        final float originY = 1 < origin.length ? origin[1] : 0f;

        // 1) translate
        matrix.preTranslate(spec.translateX, spec.translateY);

        // 2) scale
        if (!(spec.scaleX == 1f && spec.scaleY == 1f)) {
            // Skipped when both factors are exactly 1.
            matrix.preScale(spec.scaleX, spec.scaleY, originX, originY);
        }

        // 3) rotate
        float rotationZ = spec.rotate;
        if (rotationZ != 0) {
            // Angle is in degrees and turns about the origin.
            matrix.preRotate(rotationZ, originX, originY);
        }

        // 4) 3D（rotateX / rotateY） 需要矩阵融合，但匹配 Canvas 的近似用途
        if (spec.rotateX != 0f || spec.rotateY != 0f) {
            // 简单 3D 近似使用 Camera 方式，保证 matrix 仍可用于 2D 画布
            final Matrix tmp = new Matrix();
            Camera camera = new Camera();
            camera.save();
            // Places the camera as far away as possible along z, which flattens the perspective of
            // the tilt.
            camera.setLocation(0, 0, Integer.MIN_VALUE);
            camera.rotateX(spec.rotateX);
            camera.rotateY(spec.rotateY);
            camera.getMatrix(tmp);
            camera.restore();
            // Shifts by the origin on both sides, so the tilt pivots about the origin instead of
            // (0,0).
            tmp.preTranslate(-originX, -originY);
            tmp.postTranslate(originX, originY);
            matrix.preConcat(tmp);
        }

        // 5) skew
        if (spec.skewX != 0f || spec.skewY != 0f) {
            // Skew angles in degrees are turned into tangents, so 45 gives a factor of 1.
            matrix.preSkew(
                    (float) Math.tan(Math.toRadians(spec.skewX)),
                    (float) Math.tan(Math.toRadians(spec.skewY)),
                    originX, originY);
        }
    }
}
