package io.dcloud.uniappxv.runtime;

import android.view.View;

import io.dcloud.uniappxv.NativeViewElement;

/**
 * A native view of a page. Every style goes in through setStyleAny under its property id; the
 * typed setters are that call with the id of their property.
 */
public interface UniNativeBaseView {

    View getAndroidView();

    /** The element that shows this view in the page's element layer; null for none. */
    default NativeViewElement getHostView() {
        return null;
    }

    /** The slot it fills in its parent, e.g. the refresher of a scroll-view; null for none. */
    default UniNativeSlotType getSlot() {
        return null;
    }

    /**
     * Every typed setter below only forwards here with a fixed id. An implementation must accept
     * the value types those setters pass for each id.
     */
    void setStyleAny(int key, Object value);

    Object getStyleAny(int key);

    void setAnyAttribute(String key, Object value);

    void destroy();

    /** Values the template runtime keeps on the view ("$root", ...). */
    io.dcloud.uts.Map<String, Object> ext();

    default void zIndex(int value) {
        setStyleAny(49, value);
    }

    /** A UniCSSVisibilityType code. */
    default void visibility(int value) {
        setStyleAny(52, value);
    }

    /** A UniNativeOverflowType code. */
    default void overflow(int value) {
        setStyleAny(53, value);
    }

    /**
     * The float arrives at setStyleAny boxed as a Float.
     */
    default void opacity(float value) {
        setStyleAny(93, value);
    }

    /** A UniNativePointerEventType code. */
    default void pointerEvents(int value) {
        setStyleAny(95, value);
    }

    /**
     * color is a packed ARGB int, as in android.graphics.Color.
     */
    default void backgroundColor(int color) {
        setStyleAny(65, color);
    }

    /** null removes the background image. */
    default void backgroundImage(UniNativeLinearGradient value) {
        setStyleAny(66, value);
    }

    default void boxShadow(UniNativeBoxShadow value) {
        setStyleAny(94, value);
    }

    default void borderRadius(UniCSSUnitValue value) {
        setStyleAny(57, value);
    }

    default void borderRadiusTopLeft(UniCSSUnitValue value) {
        setStyleAny(59, value);
    }

    default void borderRadiusTopRight(UniCSSUnitValue value) {
        setStyleAny(60, value);
    }

    default void borderRadiusBottomLeft(UniCSSUnitValue value) {
        // The ids do not follow side order: bottom-left is 54 and bottom-right 55, while top-left
        // is 59 and top-right 60.
        setStyleAny(54, value);
    }

    default void borderRadiusBottomRight(UniCSSUnitValue value) {
        setStyleAny(55, value);
    }

    default void borderColor(int color) {
        setStyleAny(58, color);
    }

    /**
     * Uses id 58, the same as the int overload, so value is either one color for all sides or a
     * UniNativeBorderColors.
     */
    default void borderColor(UniNativeBorderColors colors) {
        setStyleAny(58, colors);
    }

    default void borderColorTop(int color) {
        setStyleAny(56, color);
    }

    default void borderColorRight(int color) {
        setStyleAny(63, color);
    }

    default void borderColorBottom(int color) {
        setStyleAny(62, color);
    }

    default void borderColorLeft(int color) {
        setStyleAny(61, color);
    }

    /** A UniNativeBorderStyle code. */
    default void borderStyle(int style) {
        setStyleAny(25, style);
    }

    /**
     * Uses id 25, like the int overload, so value is either one style code or a
     * UniNativeBorderStyles.
     */
    default void borderStyle(UniNativeBorderStyles styles) {
        setStyleAny(25, styles);
    }

    default void borderStyleTop(int style) {
        setStyleAny(28, style);
    }

    default void borderStyleRight(int style) {
        setStyleAny(31, style);
    }

    default void borderStyleBottom(int style) {
        setStyleAny(34, style);
    }

    default void borderStyleLeft(int style) {
        setStyleAny(37, style);
    }
}
