package io.dcloud.uniappxv.runtime

import android.view.View
import io.dcloud.uniappxv.ElementBase
import io.dcloud.uniappxv.NativeAndroidViewImpl

/** An element whose native view (a NativeAndroidViewImpl, given by its page) shows a bound Android view. */
open class UniNativeViewElementImpl : ElementBase(), UniNativeViewElement {

  /**
   * The cast throws unless the page gave this element a NativeAndroidViewImpl as its native view.
   */
  override fun bindAndroidView(view: View) {
    (nativeView as NativeAndroidViewImpl).bindView(view)
  }
}
