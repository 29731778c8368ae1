/*
 * Sends scroll-to-edge notifications to every registered scroll view whose element listens for
 * that edge event. Both dispatch methods walk the lazily created listener list, skip entries with
 * no scroll view, no listener for the event, or an element that is not a UniScrollViewElementImpl,
 * and hand the direction to the element. A typed event object is built only when the element also
 * registered a Kotlin handler; otherwise null is passed. The two methods differ only in event
 * name, event type and the code passed.
 */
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
   * Every listener is cast to UniNativeScrollViewImpl, so any other ScrollEventBuilder in this list
   * makes dispatch throw ClassCastException.
   */
  public final Lazy<List<ScrollEventBuilder>> listeners =
      LazyKt.lazy(ArrayList<ScrollEventBuilder>::new);

  /**
   * The host argument is ignored; listeners are added to the list directly.
   */
  public ScrollEventDispatcher(UniScrollContainer host) {
  }

  public void dispatchScrollToLower(@NonNull String direction) {
    // The first access creates an empty list, so dispatching before any registration does nothing.
    List<ScrollEventBuilder> listeners = this.listeners.getValue();
    for (ScrollEventBuilder listener : listeners) {
      UniNativeScrollViewImpl scroll = (UniNativeScrollViewImpl) listener;
      if (scroll.scrollView == null) continue;
      StyledElement element = scroll.element;
      boolean listening = element != null && element.containsEvent("scrolltolower");
      if (!listening) {
        continue;
      }
      UniScrollViewElementImpl vm = element instanceof UniScrollViewElementImpl ? (UniScrollViewElementImpl) element : null;
      if (vm == null) continue;
      UniScrollToLowerEvent event =
          (element != null && element.containsKotlinEvent("scrolltolower"))
              ? new UniScrollToLowerEvent(
                  "scrolltolower", new UniScrollToLowerEventDetail(direction))
              : null;
      // The element receives the raw direction and may also receive the event object or null.
      vm.dispatchScrollEdgeEventRaw(103, direction, event);
    }
  }

  /**
   * Mirror of dispatchScrollToLower for the upper edge.
   */
  public void dispatchScrollToUpper(@NonNull String direction) {
    List<ScrollEventBuilder> listeners = this.listeners.getValue();
    for (ScrollEventBuilder listener : listeners) {
      UniNativeScrollViewImpl scroll = (UniNativeScrollViewImpl) listener;
      if (scroll.scrollView == null) continue;
      StyledElement element = scroll.element;
      boolean listening = element != null && element.containsEvent("scrolltoupper");
      if (!listening) {
        continue;
      }
      UniScrollViewElementImpl vm = element instanceof UniScrollViewElementImpl ? (UniScrollViewElementImpl) element : null;
      if (vm == null) continue;
      UniScrollToUpperEvent event =
          (element != null && element.containsKotlinEvent("scrolltoupper"))
              ? new UniScrollToUpperEvent(
                  "scrolltoupper", new UniScrollToUpperEventDetail(direction))
              : null;
      // Same call as for the lower edge, with the upper-edge code and event.
      vm.dispatchScrollEdgeEventRaw(102, direction, event);
    }
  }
}
