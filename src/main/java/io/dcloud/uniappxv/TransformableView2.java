/*
 * Applies a TransformSpec to the Android view behind a NativeViewElement by setting its
 * translation, scale and rotation properties, and adds skew as a matrix. setTransform stores the
 * spec first, then returns early when the implementer is not a NativeViewElement or has no view.
 * On API 29 and later, skew goes through setAnimationMatrix; below that it is kept through
 * setSkewMatrix for the implementer to use.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.os.Build;
import android.view.View;

public interface TransformableView2 {
    void setSkewMatrix(final Matrix matrix);

    Matrix getSkewMatrix();

    void setTransformSpec(TransformSpec spec);

    TransformSpec getTransform();

    TransformSpec getTransformSpec();

    // Skew has no View property: it is applied as an animation matrix, or stored as skew matrix before API 29.
    default void setSkew(float kx, float ky) {
        View view;
        if (!(this instanceof NativeViewElement) || (view = ((NativeViewElement) this).getAndroidView()) == null) {
            return;
        }
        // Angles are in degrees and become skew factors through their tangent: kx of 45 gives 1,
        // so each unit of y shifts x by one unit.
        float tanKx = (float) Math.tan(Math.toRadians(kx));
        float tanKy = (float) Math.tan(Math.toRadians(ky));
        Matrix m = new Matrix();
        m.setSkew(tanKx, tanKy);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setAnimationMatrix(m);
        } else {
            this.setSkewMatrix(m);
            view.invalidate();
        }
    }

    default float[] getTransformOrigin() {
        View view2;
        if(!(this instanceof NativeViewElement) || (view2 = ((NativeViewElement)this).getAndroidView()) == null) {
            // Without a view, the origin is reported as (0, 0).
            return new float[] {0, 0};
        }
        return new float[] {view2.getPivotX(), view2.getPivotY()};
    }

    default void setTransform(TransformSpec spec) {
        this.setTransformSpec(spec);
        if(!(this instanceof NativeViewElement)) {
            return;
        }
        View view = ((NativeViewElement)this).getAndroidView();
        if(view == null) {
            return;
        }
        // The largest camera distance keeps rotateX and rotateY rotations nearly flat, with almost
        // no perspective.
        view.setCameraDistance(Integer.MAX_VALUE);
        view.setTranslationX(spec.translateX);
        view.setTranslationY(spec.translateY);
        view.setScaleX(spec.scaleX);
        view.setScaleY(spec.scaleY);
        view.setRotation(spec.rotate);
        view.setRotationX(spec.rotateX);
        view.setRotationY(spec.rotateY);
        if (spec.rotateX != 0f || spec.rotateY != 0f) {
            if (Integer.MAX_VALUE != view.getCameraDistance()) {
                view.setCameraDistance(Integer.MAX_VALUE);
            }
        }
        view.setRotation(spec.rotate);
        float skewX = spec.skewX;
        // With no skew, API 29 and later clear the animation matrix; older versions clear and
        // redraw only when a skew matrix was set.
        if (skewX == 0.0f && spec.skewY == 0.0f) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.setAnimationMatrix(null);
                return;
            }
            if (this.getSkewMatrix() != null) {
                this.setSkewMatrix(null);
                view.invalidate();
                return;
            }
        }
        else {
            this.setSkew(skewX, spec.skewY);
        }
    }

    default void setTransformOrigin(float[] to) {
        if(!(this instanceof NativeViewElement)) {
            return;
        }
        View view = ((NativeViewElement)this).getAndroidView();
        if(view == null) {
            return;
        }
        view.setPivotX(to[0]);
        view.setPivotY(to[1]);
    }
}
