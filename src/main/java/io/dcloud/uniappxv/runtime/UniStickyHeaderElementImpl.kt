/*
 * Links a sticky header element to its section and its native view. Whenever either the section or
 * the native view is set, the section is passed to the Android view through StickyHeaderHost if
 * that view is a StickyHeaderView, so it does not matter which of the two is set first. It also
 * applies a four-value padding attribute as style properties.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StickyHeaderHost
import io.dcloud.uniappxv.StickyHeaderView
import io.dcloud.uniappxv.StickySection
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class UniStickyHeaderElementImpl: StyledElement(), UniStickyHeaderElement {
  private var nativeView: UniNativeBaseView? = null
  /**
   * Assigning the section also pushes it to the current native view.
   */
  var stickySection: StickySection? = null
    set(value) {
      field = value
      this.nativeView?.let {
        ((it.getAndroidView() as? StickyHeaderView) as StickyHeaderHost?)?.setStickySection(value)
      }
    }
  /**
   * The default is four zeros.
   */
  var padding: UTSArray<Number> = utsArrayOf<Number>(0.0, 0.0, 0.0, 0.0)

  override fun destroy() {
    super.destroy()
    // Running the setter after super.destroy also hands null to the native view, if one is still
    // held.
    stickySection = null
  }

  override fun getNativeView(): UniNativeBaseView? {
    return this.nativeView
  }

  /**
   * Only padding is handled here; any other key returns false without calling the superclass.
   */
  override fun setAttrProp(key: String, value: Any?): Boolean {
    when (key) {
      "padding" -> {
        // A value that is not a UTSArray is ignored, but the key is still reported as handled.
        val padding = value as? UTSArray<Number> ?: return true
        this.padding = padding
        // the four padding values go to style properties 19 to 22 in array order
        applyStyleProperty(19,this.padding[0])
        applyStyleProperty(20,this.padding[1])
        applyStyleProperty(21,this.padding[2])
        applyStyleProperty(22,this.padding[3])
      }
      else -> return false
    }
    return true
  }

  override fun setNativeView(value: UniNativeBaseView?) {
    super.setNativeView(value)
    // The native view is stored here because getNativeView returns this field.
    this.nativeView = value
    this.stickySection?.let {
      ((value?.getAndroidView() as? StickyHeaderView) as StickyHeaderHost?)?.setStickySection(it)
    }
  }
}
