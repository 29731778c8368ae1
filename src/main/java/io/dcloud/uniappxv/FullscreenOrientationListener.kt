/*
 * Watches the device orientation sensor while an element is fullscreen in "auto" mode. Each
 * reading is sorted into landscape (1) or portrait (0), and the element view's current width and
 * height are then written back as style properties on the UI thread. enterFullscreen creates and
 * enables the listener, and restoreElement disables it.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.view.OrientationEventListener
import android.widget.RelativeLayout
import io.dcloud.uniappxv.utils.ThreadManager

class FullscreenOrientationListener(activity:Activity,layout:RelativeLayout?,val element:ElementBase):OrientationEventListener(activity) {
    val landscapeMode = 1
    /**
     * Stays -1 until the first reading that is not ORIENTATION_UNKNOWN.
     */
    var currentMode = -1
    override fun onOrientationChanged(orientation: Int) {

        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        // Readings are in degrees: 90 or 270 give landscape, while 180, 10 and 350 all give
        // portrait.
        if (orientation >= 45 && orientation < 135) {
            //横屏
            currentMode = 1
        }else if (orientation >= 135 && orientation < 225) {
            //反向竖屏
            currentMode = 0
        }else  if(orientation >= 225 && orientation < 315) {
            //横屏
            currentMode = 1
        } else {
            //竖屏
            currentMode = 0
        }
        // Style updates touch views, so from any other thread they are posted to the UI thread.
        if(ThreadManager.isUIThread()) {
            updateOnUi(this)
        }else {
            ThreadManager.runOnUI{
                updateOnUi(this)
            }
        }
    }
    companion object {
        // Style property 6 is the width, 7 the height; only the order of the two updates depends on the mode.
        @JvmStatic
        fun updateOnUi(r:FullscreenOrientationListener) {
            // The view's laid-out size is used, and it falls back to 0 when there is no view.
            val currentHeight = r?.element?.nativeView?.androidView?.height ?: 0
            val currentWidth = r?.element?.nativeView?.androidView?.width ?: 0
            // For example, landscape with width 1080 and height 2340 applies the height first and
            // then the width.
            if(r.currentMode == r.landscapeMode) {
                if(currentWidth < currentHeight) {
                    r.element.applyStyleProperty(7,currentHeight)
                    r.element.applyStyleProperty(6,currentWidth)
                } else {
                    r.element.applyStyleProperty(6,currentWidth)
                    r.element.applyStyleProperty(7,currentHeight)

                }
            } else {
                if(currentWidth > currentHeight) {
                    r.element.applyStyleProperty(7,currentHeight)
                    r.element.applyStyleProperty(6,currentWidth)
                } else {
                    r.element.applyStyleProperty(6,currentWidth)
                    r.element.applyStyleProperty(7,currentHeight)

                }
            }
        }
    }
}
