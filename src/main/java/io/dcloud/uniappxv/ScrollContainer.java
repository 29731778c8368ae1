/*
 * Contract for a parent node that scrolls. Implementers expose their scrolling ViewGroup, current
 * offsets and content size, and accept scroll listeners and a scroll event listener. They move to
 * or by offsets with or without animation, optionally with a completion callback. Upper and lower
 * lengths are set as floats and read back in pixels. The only default method, setBounces, works
 * entirely through getScrollerView.
 */
package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ScrollContainer extends ParentNode {
    /**
     * These fields are implicitly static and final, and their values come from
     * ScrollContainerDefaults rather than being defined here.
     */
    ScrollContainerDefaults defaults = ScrollContainerDefaults.INSTANCE;
    float DEFAULT_UPPER_LENGTH = ScrollContainerDefaults.DEFAULT_UPPER_LENGTH;
    float DEFAULT_LOWER_LENGTH = ScrollContainerDefaults.DEFAULT_LOWER_LENGTH;

    void addScrollListener(View listener);

    boolean getAndroidOverscroll();

    int getScrollAssociativeContainer();

    int getScrollDirectionValue();

    int getScrollHeight();

    int getScrollWidth();

    int getScrollX();

    int getScrollY();

    ViewGroup getScrollerView();

    void removeScrollListener(View listener);

    void scrollLowerTo(float offset, boolean animated);

    void scrollTo(int x, int y, boolean animated);

    void scrollToWithCallback(int x, int y, boolean animated, Function0<Unit> callback);

    void scrollBy(int dx, int dy, boolean animated);

    void setAndroidFastScrollEnabled(boolean enabled);

    void setAndroidOverscroll(boolean overscroll);

    // Over-scroll mode: 0 = always, 2 = never
    default void setBounces(boolean bounces) {
        getScrollerView().setOverScrollMode(bounces ? 0 : 2);
    }

    void setLowerLength(float length);

    void setParentNestedScrollListener(NestedScrollListener nestedScrollListener);

    void setScrollAssociativeContainer(int container);

    void setScrollContentSize(LayoutSize layoutSize);

    void setScrollControlLocked(boolean locked);

    void setScrollDirection(int direction);

    void setScrollEnabled(boolean enabled);

    void setScrollEventListener(UniNativeScrollViewImpl listener);

    void setUpperLength(float length);

    void scrollUpperTo(float y, boolean animated);

    float getUpperLengthPx();

    float getLowerLengthPx();

    boolean isScrolling();

    boolean isScrollableInDirection();
}
