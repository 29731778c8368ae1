/*
 * Contract for an element that may be backed by a real Android View or drawn onto a canvas by its
 * parent. It covers alpha, layout size, logical and real parents, attach and detach, visibility,
 * z-order and styling. The defaults route drawContent to draw and move the backing View by
 * translation.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public interface NativeViewElement {

    void setAlpha(float alpha);

    float getAlpha();

    void setLayoutSize(final LayoutSize size);

    LayoutSize getLayoutSize();

    void setParentView(final ParentNode view);

    ParentNode getParentView();

    /**
     * Separate from setParentView: this takes the Android ViewGroup, while setParentView takes a
     * ParentNode.
     */
    void setRealParentView(final ViewGroup view);

    ViewGroup getRealParentView();

    boolean isRealNativeView();//是否真实的原生控件

    void onAttach();

    void onDetach();
    void invalidate();
    void setVisibility(int v);
    int getVisibility();

    void draw(Canvas canvas);

    /** Draws the element at the canvas origin, for a parent that moved the canvas to its place. */
    default void drawContent(Canvas canvas) {
        draw(canvas);
    }

    /**
     * Changes only the backing View's translation and leaves layout alone. An element without an
     * Android view gets no movement from this default.
     */
    default void translate(float x, float y) {
        View view = getAndroidView();
        if (view != null) {
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }

    void destroy();

    void setZIndex(int zIndex);
    /**
     * ElementZIndexComparator orders elements by this value.
     */
    int getZIndex();

    void setFixed(boolean fixed);

    boolean isFixed();

    View getAndroidView();

    void addChildView(View child, int index);

    void setBackground(Drawable drawable);

    void setPadding(int left, int top, int right, int bottom);

    void setColor(int color);
}
