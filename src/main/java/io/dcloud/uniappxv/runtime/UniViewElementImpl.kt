/*
 * On its first call, requestFullscreen creates a FullscreenController in the inherited fullscreen
 * field, then passes the options and this element to it.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.FullscreenController

open class UniViewElementImpl: UniHoverClassElementImpl(), UniViewElement {

  override fun requestFullscreen(options: RequestFullscreenOptions) {
    if (fullscreen == null) {
      fullscreen = FullscreenController()
    }
    fullscreen?.requestFullscreen(options,this)
  }
}
