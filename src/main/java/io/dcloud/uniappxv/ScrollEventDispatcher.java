package io.dcloud.uniappxv;

import androidx.annotation.NonNull;

import io.dcloud.uniappxv.runtime.UniScrollToLowerEvent;
import io.dcloud.uniappxv.runtime.UniScrollToLowerEventDetail;
import io.dcloud.uniappxv.runtime.UniScrollToUpperEvent;
import io.dcloud.uniappxv.runtime.UniScrollToUpperEventDetail;
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl;
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ScrollEventDispatcher {
  /**
   * Every listener is cast to UniNativeScrollViewImpl, so any other ScrollListener2 in this list
   * makes dispatch throw ClassCastException.
   */
  public final Lazy<List<ScrollListener2>> listeners =
      LazyKt.lazy(ArrayList<ScrollListener2>::new);

  public ScrollEventDispatcher(UniScrollContainer host) {
  }

  public void dispatchScrollToLower(@NonNull String direction) {
    List<ScrollListener2> listeners = this.listeners.getValue();
    for (ScrollListener2 listener : listeners) {
      UniNativeScrollViewImpl scroll = (UniNativeScrollViewImpl) listener;
      if (scroll.scrollView == null) continue;
      StyledElement element = scroll.element;
      // Only elements with a scrolltolower listener are notified. A typed event is built only for
      // a Kotlin listener; otherwise null is passed.
      boolean diff = element != null && element.containsEvent("scrolltolower");
      if (!diff) {
        continue;
      }
      StyledElement element2 = scroll.element;
      UniScrollViewElementImpl vm = element2 instanceof UniScrollViewElementImpl ? (UniScrollViewElementImpl) element2 : null;
      if (vm == null) continue;
      UniScrollToLowerEvent utcEvent =
          (element2 != null && element2.containsKotlinEvent("scrolltolower"))
              ? new UniScrollToLowerEvent(
                  "scrolltolower", new UniScrollToLowerEventDetail(direction))
              : null;
      vm.dispatchScrollEdgeEventRaw(103, direction, utcEvent);
    }
  }

  public void dispatchScrollToUpper(@NonNull String direction) {
    // This mirrors dispatchScrollToLower with the scrolltoupper name, code 102 and the upper event
    // type.
    List<ScrollListener2> listeners = this.listeners.getValue();
    for (ScrollListener2 listener : listeners) {
      UniNativeScrollViewImpl scroll = (UniNativeScrollViewImpl) listener;
      if (scroll.scrollView == null) continue;
      StyledElement element = scroll.element;
      boolean diff = element != null && element.containsEvent("scrolltoupper");
      if (!diff) {
        continue;
      }
      StyledElement element2 = scroll.element;
      UniScrollViewElementImpl vm = element2 instanceof UniScrollViewElementImpl ? (UniScrollViewElementImpl) element2 : null;
      if (vm == null) continue;
      UniScrollToUpperEvent utuEvent =
          (element2 != null && element2.containsKotlinEvent("scrolltoupper"))
              ? new UniScrollToUpperEvent(
                  "scrolltoupper", new UniScrollToUpperEventDetail(direction))
              : null;
      vm.dispatchScrollEdgeEventRaw(102, direction, utuEvent);
    }
  }
}
