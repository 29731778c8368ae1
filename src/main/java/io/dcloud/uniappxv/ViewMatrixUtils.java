/*
 * Builds the transform from a descendant view's coordinates into an ancestor's by recursing up the
 * parent chain.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

public abstract class ViewMatrixUtils {
    /**
     * Returns true when view2 is view itself or one of its ancestors. It returns false, leaving
     * the matrix untouched, when the chain reaches a non-View parent first.
     */
    public static final boolean computeDescendantMatrix(View view, View view2, Matrix matrix) {
        if (view == view2) {
            return true;
        }
        ViewParent parent = view.getParent();
        View parentView;
        if (parent instanceof View) {
            parentView = (View) parent;
        } else {
            parentView = null;
        }
        if (parentView == null) {
            return false;
        }
        // The ancestors' part is applied first, so each level pre-multiplies its own offset and
        // transform. Example: a child at left 10 in a parent scrolled by 4 adds an x translation
        // of 6.
        if (!computeDescendantMatrix(parentView, view2, matrix)) {
            return false;
        }
        matrix.preTranslate((float) (view.getLeft() - parentView.getScrollX()), (float) (view.getTop() - parentView.getScrollY()));
        if (!view.getMatrix().isIdentity()) {
            matrix.preConcat(view.getMatrix());
        }
        return true;
    }
}
