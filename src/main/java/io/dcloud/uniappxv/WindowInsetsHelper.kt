/*
 * Tracks window insets on decor views and derives safe-area values and a navigation style code
 * from them. Callbacks live per view in listenerMap. The first registration on a view installs
 * dispatchInsets and requests insets, and emptying the queue uninstalls it. Every insets path
 * refreshes the shared cutout and system-bar rectangles and hasDisplayCutout through
 * updateInsetRects. Non-kept callbacks are dropped after one call, while kept ones run on every
 * pass.
 */
package io.dcloud.uniappxv

import android.content.res.Configuration
import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.utils.DeviceInfo
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.roundToInt

object WindowInsetsHelper {

  /**
   * 缓存最近一次窗口插入值的复用矩形。
   */
  private val cutoutRect by lazy { Rect() }
  private val systemBarsRect by lazy { Rect() }
  /**
   * True when the latest insets reported at least one cutout bounding rect.
   */
  internal var hasDisplayCutout: Boolean = false
    private set
  /**
   * Weak keys let an entry vanish once its view is collected.
   */
  internal val listenerMap by lazy { WeakHashMap<View, InsetsCallbackQueue>() }

  /**
   * Runs callback exactly once. It runs at once if root insets exist, otherwise on the first
   * insets dispatch or after the 500 ms fallback, whichever happens first.
   */
  internal fun runWhenInsetsReady(activity: AppLaunchActivity, callback: () -> Unit) {
    val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
    if (rootInsets != null) {
      updateInsetRects(rootInsets)
      callback()
      return
    }

    // invoked stops the listener and fallback from both running callback. token is assigned after
    // the fallback lambda is built, and the lambda reads it only when it runs.
    var invoked = false
    var token: CallbackToken? = null
    val fallback = Runnable {
      if (invoked) return@Runnable
      invoked = true
      removeInsetsToken(token)
      callback()
    }

    // keep is false, so dispatchInsets also drops this entry after its first call.
    token = addInsetsListener(activity.window.decorView, false) { insets ->
      updateInsetRects(insets)
      if (invoked) return@addInsetsListener
      invoked = true
      activity.window.decorView.removeCallbacks(fallback)
      removeInsetsToken(token)
      callback()
    }
    activity.window.decorView.postDelayed(fallback, 500)
  }

  /**
   * Adds a kept listener that recomputes the navigation style on each insets pass. A null window
   * adds nothing.
   */
  internal fun observeSafeArea(
    window: Window?,
    page: Page,
    callback: (navigationStyle: Int) -> Unit
  ) {
    if (window == null) return
    addInsetsListener(window.decorView, true) { insets ->
      updateInsetRects(insets)
      val navigationStyle = detectNavigationStyle(window, insets, page.hideBottomNavIndicator)
      callback(navigationStyle)
    }
  }

  /**
   * Returns null until root insets exist. The options navigationStyle, hideStatusBar,
   * hideBottomNavigationIndicator and androidThreeButtonNavigationTranslucent steer each edge, and
   * pixel values go through value2dip and are rounded.
   */
  internal fun getSafeAreaInsets(
    activity: UniPageActivity,
    options: Map<String, Any?>?
  ): UniSafeAreaInsets? {
    val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return null
    updateInsetRects(rootInsets)
    val window = activity.window
    val configuration: Configuration = activity.resources.configuration
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isInWindowMode = DeviceInfo.isInMultiWindowMode(activity)
    val isCustomNavigationStyle = options?.get("navigationStyle") as? String == "custom"
    val isStatusBarHidden = ValueHelper.toBoolean(options?.get("hideStatusBar"), false)
    val hideNavigationIndicator = ValueHelper.toBoolean(options?.get("hideBottomNavigationIndicator"), false)
    val isBottomNavigationTranslucent = ValueHelper.toBoolean(options?.get("androidThreeButtonNavigationTranslucent"), false)

    val systemBarsInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars())
    val barsRect = Rect(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)
    val displayCutoutInsets = rootInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
    val cutoutInsetsRect = Rect(displayCutoutInsets.left, displayCutoutInsets.top, displayCutoutInsets.right, displayCutoutInsets.bottom)
    val displayCutout = rootInsets.displayCutout
    val hasCutout = (displayCutout?.boundingRects?.size ?: 0) > 0

    val navStyle = detectNavigationStyle(window, rootInsets, hideNavigationIndicator)
    // When the activity sits in the bottom split of multi-window, the status bar height replaces
    // the system-bar top.
    val top = if (isInWindowMode && DeviceInfo.getSplitScreenPosition(activity) == "bottom") {
      DeviceInfo.getStatusHeight(activity)
    } else {
      barsRect.top
    }
    // A side navigation bar's thickness comes from its side inset; for example, style 5 with a
    // 126px left inset gives bottom = 126.
    val bottom = when (navStyle) {
      5 ->  barsRect.left
      6 ->  barsRect.right
      else ->  barsRect.bottom
    }

    // A side bar counts only when it is translucent and the indicator is shown. Otherwise a
    // landscape cutout's inset is used, or else 0.
    val landscapeLeft = if (navStyle == 5) {
      if (hideNavigationIndicator || !isBottomNavigationTranslucent) 0 else ValueHelper.value2dip(bottom).roundToInt()
    } else if (isLandscape && hasCutout) {
      ValueHelper.value2dip(cutoutInsetsRect.left).roundToInt()
    } else {
      0
    }

    val landscapeRight = if (navStyle == 6) {
      if (hideNavigationIndicator || !isBottomNavigationTranslucent) 0 else ValueHelper.value2dip(bottom).roundToInt()
    } else if (isLandscape && hasCutout) {
      ValueHelper.value2dip(cutoutInsetsRect.right).roundToInt()
    } else {
      0
    }

    // This is 0 unless navigationStyle is custom. In that case it is the status-bar top when the
    // bar is shown, otherwise the cutout top in portrait with a cutout.
    val portraitTop =  when {
      !isCustomNavigationStyle -> 0
      !isStatusBarHidden -> ValueHelper.value2dip(top).roundToInt()
      !isLandscape && hasCutout -> ValueHelper.value2dip(cutoutInsetsRect.top).roundToInt()
      else -> 0
    }

    // Counts the bottom inset in multi-window with a bottom bar, for style 2, or for style 4 when
    // translucent. For example, style 4 with translucent false gives 0 whatever the inset.
    val portraitBottom = if (
      ((isInWindowMode && navStyle != 5 && navStyle != 6 && bottom > 0) ||
          navStyle == 2 || (isBottomNavigationTranslucent && navStyle == 4)) && bottom > 0
    ) {
      ValueHelper.value2dip(bottom).roundToInt()
    } else {
      0
    }
    return UniSafeAreaInsets(
      landscapeLeft,
      landscapeRight,
      portraitTop,
      portraitBottom
    )
  }

  /**
   * Returns 3 when the indicator is hidden. Otherwise it uses the navigation_mode setting, which
   * is 0 if absent. For example, a bottom bar with a 48px inset, a 48px gesture inset and mode 0
   * gives 4, while a mode of 2 gives 2.
   */
  internal fun detectNavigationStyle(
    window: Window,
    insets: WindowInsetsCompat,
    hideBottomNavigationIndicator: Boolean
  ): Int {
    if (hideBottomNavigationIndicator) {
      return 3
    }
    val navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
    val systemGesturesInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
    val navigationMode = try {
      Settings.Secure.getInt(window.context.contentResolver, "navigation_mode")
    } catch (_: Settings.SettingNotFoundException) {
      0
    }

    // 5、6 表示导航栏位于屏幕左侧、右侧
    return if (navigationBarsInsets.bottom != 0) {
      if (navigationBarsInsets.bottom == systemGesturesInsets.bottom && navigationMode != 2) {
        4
      } else {
        2
      }
    } else if (systemGesturesInsets.bottom == 0) {
      when {
        navigationBarsInsets.left != 0 && systemGesturesInsets.left != 0 -> 5
        navigationBarsInsets.right != 0 && systemGesturesInsets.right != 0 -> 6
        else -> 3
      }
    } else {
      2
    }
  }

  /**
   * 在复用缓存矩形前先刷新系统安全区的最新数值。
   */
  internal fun updateInsetRects(insets: WindowInsetsCompat) {
    val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
    cutoutRect.set(displayCutout.left, displayCutout.top, displayCutout.right, displayCutout.bottom)
    val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    systemBarsRect.set(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
    hasDisplayCutout = (insets.displayCutout?.boundingRects?.size ?: 0) > 0
  }

  /**
   * Returns null for a null view. Adding to an existing queue sets modify, so dispatchInsets
   * sweeps again for callbacks not yet run. A new view gets a queue, the listener and an insets
   * request.
   */
  private fun addInsetsListener(
    view: View?,
    keep: Boolean,
    callback: (WindowInsetsCompat) -> Unit
  ): CallbackToken? {
    if (view == null) {
      return null
    }
    val callbackItem = InsetsCallback(callback, keep)
    if (listenerMap.containsKey(view)) {
      listenerMap[view]?.also {
        it.modify = true
        it.queue.offer(callbackItem)
      }
    } else {
      val queue = ConcurrentLinkedQueue<InsetsCallback>()
      queue.offer(callbackItem)
      listenerMap.put(view, InsetsCallbackQueue(queue))
      ViewCompat.setOnApplyWindowInsetsListener(view, ::dispatchInsets)
      ViewCompat.requestApplyInsets(view)
    }
    return CallbackToken(view, callbackItem)
  }

  /**
   * Runs each queued callback, marks it dispatched and removes non-kept ones. If modify is set, a
   * second sweep runs only never-dispatched callbacks. An emptied queue unregisters the view, and
   * the insets are then passed to the view's own handling.
   */
  fun dispatchInsets(rootView: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val queueWrapper = listenerMap[rootView]
    if (queueWrapper != null) {
      val iterator = queueWrapper.queue.iterator()
      while (iterator.hasNext()) {
        val callback = iterator.next()
        callback.dispatched = true
        callback.callback(insets)
        if (!callback.keep) {
          iterator.remove()
        }
      }
      if (queueWrapper.modify) {
        queueWrapper.modify = false
        val newIterator = queueWrapper.queue.iterator()
        while (newIterator.hasNext()) {
          val callback = newIterator.next()
          if (callback.dispatched) {
            continue
          }
          callback.dispatched = true
          callback.callback(insets)
          if (!callback.keep) {
            newIterator.remove()
          }
        }
      }
      if (queueWrapper.queue.isEmpty()) {
        listenerMap.remove(rootView)
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null)
      }
    }
    return ViewCompat.onApplyWindowInsets(rootView, insets)
  }

  /**
   * A null token or an unknown view is a no-op. Emptying the queue detaches the listener.
   */
  private fun removeInsetsToken(token: CallbackToken?) {
    if (token == null) return
    listenerMap[token.view]?.let { queueWrapper ->
      queueWrapper.queue.remove(token.callback)
      if (queueWrapper.queue.isEmpty()) {
        listenerMap.remove(token.view)
        ViewCompat.setOnApplyWindowInsetsListener(token.view, null)
      }
    }
  }
}
