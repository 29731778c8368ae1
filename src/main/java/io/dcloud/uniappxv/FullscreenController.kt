/*
 * Moves an element's Android view out of its parent and into a black RelativeLayout that fills the
 * activity's content root, and later puts it back. requestFullscreen checks its inputs in order
 * and stops at the first failure. On success it runs enterFullscreen on the UI thread.
 * enterFullscreen saves the prior state in the controller's fields: parent, index, layout params,
 * orientation, system UI bits, the fullscreen flag, size and transform. restoreElement reads those
 * fields back and then resets them, so an enter and its exit must use the same controller. The
 * container is found again by FULLSCREEN_TAG, and a content root with more than one child counts
 * as already fullscreen.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.FullscreenError
import io.dcloud.uniappxv.runtime.RequestFullscreenOptions
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class FullscreenController {
    var originalParent: ViewGroup? = null
    /**
     * -1 means no index is saved; restoreElement sets it back to -1.
     */
    var originalIndex: Int = -1
    var originalLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Holds the activity's requested orientation from before entering, and null when nothing was
     * changed. enterFullscreen also compares it with the requested mode to decide whether to skip
     * setting the orientation.
     */
    var originalOrientation: Int? = null
    var originalSystemUiVisibility: Int? = null
    /**
     * Non-null only when enterFullscreen added FLAG_FULLSCREEN itself, so exiting clears the flag
     * only in that case and keeps a flag the window already had.
     */
    var addedFullscreenFlag: Int? = null
    var originalWidth: String? = null
    var originalHeight: String? = null
    var orientationListener: FullscreenOrientationListener? = null
    /**
     * Every lookup uses !!, so each code passed to it must be a key here.
     */
    val errorMessages: Map<Int, String> = utsMapOf(
        106600 to "Page already contains a fullscreen element",
        106601 to "Element is not allowed to use the fullscreen feature",
        106602 to "Page does not contain a fullscreen element",
        106603 to "Page is not ready or page is destroyed",
        106604 to "Element is not ready or element is destroyed"
    )
    // Style values keyed by property id (6 width, 7 height, 85 transform), restored on exit.
    private val savedStyles: Map<Int, Any?> = utsMapOf()

    /**
     * Each failed check dispatches "fullscreenerror" and then calls fail and complete with the
     * same FullscreenError before returning.
     */
    fun requestFullscreen(options: RequestFullscreenOptions?, k: UniViewElementImpl) {
        if (k.nativeView == null) {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106604
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }
        // nativeView was checked above, but its androidView can still be null, which gives the
        // same element error.
        val targetElement: View = k.nativeView?.androidView ?: run {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106604
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }
        val activity = k.getAndroidActivity()
        if (activity == null) {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106603
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }

        val rootContent = activity.findViewById<ViewGroup>(android.R.id.content)
        if (rootContent == null) {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106603
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }

        // The content root normally holds one child, so a second child is taken as a fullscreen
        // container that is already present.
        if (rootContent.childCount > 1) {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106600
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }

        // These params are saved before the parent check. They are reused both when the view is
        // added to the container and when it is restored.
        originalLayoutParams = targetElement.layoutParams
        val parent = targetElement.parent as? ViewGroup
        if (parent == null) {
            k.dispatchEvent(UniEvent("fullscreenerror"))
            val code = 106604
            val message = errorMessages[code]!!
            val error = FullscreenError(code, message)
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
            return
        }

        // The view tree may only be changed on the UI thread. From any other thread the work is
        // posted, and the callbacks then fire later, after this method has returned.
        if(ThreadManager.isUIThread()){
            enterFullscreen(this, parent, targetElement, activity, rootContent, options, k)
        }else {
            ThreadManager.runOnUI{
                enterFullscreenOnUi(this, parent, targetElement, activity, rootContent, options, k)
            }
        }
    }

    /**
     * Unlike requestFullscreen, failures here dispatch no "fullscreenerror" event.
     */
    fun exitFullscreen(options: ExitFullscreenOptions?, k: ElementBase) {
        val activity = k.getAndroidActivity()
        if (activity == null) {
            options?.fail?.invoke(FullscreenError(106603, errorMessages[106603]!!))
            options?.complete?.invoke(FullscreenError(106603, errorMessages[106603]!!))
            return
        }
        val rootContent = activity.findViewById<ViewGroup>(android.R.id.content)
        if (rootContent == null) {
            options?.fail?.invoke(FullscreenError(106603, errorMessages[106603]!!))
            options?.complete?.invoke(FullscreenError(106603, errorMessages[106603]!!))
            return
        }
        // With only one child in the content root nothing happens: no view changes and no success,
        // fail or complete callback.
        if (rootContent.childCount > 1) {
            if(ThreadManager.isUIThread()) {
                restoreElement(rootContent,this,k,options,activity)
            } else {
                ThreadManager.runOnUI {
                    restoreElementOnUi(rootContent,this,k,options,activity)
                }
            }
        }
    }

    companion object {
        /**
         * Set on both the container and the target view; restoreElement finds the container by
         * comparing each child's tag with this string.
         */
        const val FULLSCREEN_TAG = "UNI_FULL_SCREEN_TAG"

        @JvmStatic
        fun enterFullscreenOnUi(
            s: FullscreenController,
            parent: ViewGroup,
            targetElement: View,
            activity: Activity,
            rootContent:ViewGroup,
            options: RequestFullscreenOptions?,
            k: ElementBase,
        ):Unit {
            enterFullscreen(s, parent, targetElement, activity, rootContent, options, k);
        }

        @JvmStatic
        fun enterFullscreen(
            s: FullscreenController,
            parent: ViewGroup,
            targetElement: View,
            activity: Activity,
            rootContent: ViewGroup,
            options: RequestFullscreenOptions?,
            k: ElementBase
        ) {
            // The parent and the element's index in it are kept, so restore puts the element back
            // among its siblings where it was.
            s.originalParent = parent
            // The index has to be read before removeView, because afterwards indexOfChild would
            // return -1.
            s.originalIndex = parent.indexOfChild(targetElement)
            // The view must be detached first; addView on a view that still has a parent throws
            // IllegalStateException.
            parent.removeView(targetElement)
            // The flag is added only when the window lacks it, and addedFullscreenFlag records
            // that it was added here.
            if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                s.addedFullscreenFlag = 1
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            // Hide navigation buttons unless they are already hidden or navigationUI == "show".
            if (!(rootContent.systemUiVisibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ||
                        options?.navigationUI == "show")) {
                s.originalSystemUiVisibility = rootContent.systemUiVisibility
                rootContent.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }

            // The width and height style strings are saved before the applyStyleProperty calls
            // below overwrite them; on restore a null falls back to "".
            s.originalWidth = k.getStyleString(6)
            s.originalHeight = k.getStyleString(7)
            // isRotation is true when the root is taller than it is wide, for example 1080 by
            // 2340.
            var width = rootContent.width.toFloat()
            var height = rootContent.height.toFloat()
            var isRotation = false
            if (width != height && width < height) {
                isRotation = true
            }

            val mode = options?.orientation
            var expectedOrientation: Int
            var currentOrientation: Int = activity.requestedOrientation

            // When the requested mode matches the saved orientation, the activity's orientation
            // and originalOrientation stay as they are, and the width and height keep the root's
            // current size.
            if (mode == "auto" && s.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
                // auto in auto.
                // Skip re-setting orientation.
            } else if (mode == "landscape" && s.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                // landscape in landscape.
                // Skip re-setting orientation.
            } else if (mode == "portrait" && s.originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // portrait in portrait.
                // Skip re-setting orientation.
            } else {
                s.originalOrientation = currentOrientation

                // The size is swapped so the element is sized for the target orientation before
                // the rotation applies. For example, a 1080x2340 root with "landscape" gives width
                // 2340 and height 1080. "auto" keeps the size, and a null or unknown mode is
                // treated like "portrait".
                expectedOrientation = when (mode) {
                    "landscape-primary" -> {
                        if (isRotation) {
                            width = rootContent.height.toFloat()
                            height = rootContent.width.toFloat()
                        }
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    "landscape-secondary" -> {
                        if (isRotation) {
                            width = rootContent.height.toFloat()
                            height = rootContent.width.toFloat()
                        }
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                    "portrait" -> {
                        if (!isRotation) {
                            width = rootContent.height.toFloat()
                            height = rootContent.width.toFloat()
                        }
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    "auto" -> ActivityInfo.SCREEN_ORIENTATION_USER
                    "landscape" -> {
                        if (isRotation) {
                            width = rootContent.height.toFloat()
                            height = rootContent.width.toFloat()
                        }
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    else -> {
                        if (!isRotation) {
                            width = rootContent.height.toFloat()
                            height = rootContent.width.toFloat()
                        }
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }

                activity.requestedOrientation = expectedOrientation
            }

            // The old transform is saved under key 85 and reset to identity, so the element fills
            // the container unscaled; restoreElement applies the saved value again.
            if (k.style["transform"] != null) {
                s.savedStyles[85] = k.style["transform"]
                k.applyStyleProperty(85,"scale(1) translate(0, 0) rotate(0deg)")
            }
            val container = RelativeLayout(activity)
            targetElement.setTag(FULLSCREEN_TAG)
            container.setTag(FULLSCREEN_TAG)
            // The root's size, after any swap, becomes the element's explicit width and height,
            // passed through ValueHelper.value2dip with a "px" suffix.
            k.applyStyleProperty(6,"${ValueHelper.value2dip(width)}px")
            k.applyStyleProperty(7,"${ValueHelper.value2dip(height)}px")

            container.setBackgroundColor(Color.BLACK)
            container.addView(targetElement, s.originalLayoutParams)
            // The container is added as the last child so it draws above the page. Its presence
            // raises childCount above 1, which both requestFullscreen and exitFullscreen check.
            rootContent.addView(
                container,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            targetElement.bringToFront()
            // Only "auto" creates a listener that resizes the element as the device turns;
            // restoreElement disables it and drops it.
            s.orientationListener?.disable()
            if(options?.orientation == "auto") {
                s.orientationListener = FullscreenOrientationListener(activity,container,k)
            }
            s.orientationListener?.enable()
            val uniPage = k.uniPage
            if (uniPage is Page) {
                uniPage.fullscreenElement = k
                uniPage.updateDialogVisibility(true)
            }
            // Entering reports in this order: the event, then success, then complete(null).
            k.dispatchEvent(UniEvent("fullscreenchange"))
            options?.success?.invoke()
            options?.complete?.invoke(null)
        }

        @JvmStatic
        fun restoreElementOnUi(
            rootContent: ViewGroup,
            s: FullscreenController,
            k: ElementBase,
            options: ExitFullscreenOptions?,
            activity: Activity
        ):Unit {
            restoreElement(rootContent,s,k,options,activity)
        }

        @JvmStatic
        fun restoreElement(
            rootContent: ViewGroup,
            s: FullscreenController,
            k: ElementBase,
            options: ExitFullscreenOptions?,
            activity: Activity
        ) {
            // The first content-root child whose tag equals FULLSCREEN_TAG is taken as the
            // container; == on the tag compares by equals.
            var fullscreenParent: ViewGroup? = null
            for (i in 0 until rootContent.childCount) {
                val child = rootContent.getChildAt(i)
                if (child.getTag() == FullscreenController.FULLSCREEN_TAG) {
                    fullscreenParent = child as ViewGroup
                    break
                }
            }

            if (fullscreenParent == null) {
                options?.fail?.invoke(FullscreenError(106602, s.errorMessages[106602]!!))
                options?.complete?.invoke(FullscreenError(106602, s.errorMessages[106602]!!))
                return
            }
            // The target view is taken to be the container's first child, where enterFullscreen
            // placed it.
            val targetElement = fullscreenParent.getChildAt(0)

            fullscreenParent.removeView(targetElement)
            targetElement.setTag(null)
            rootContent.removeView(fullscreenParent)

            // The index is clamped in case the parent lost children in the meantime. For example,
            // a saved index of 3 with 2 children left inserts at 2. With no saved parent the view
            // is not re-added.
            s.originalParent?.let { it.addView(targetElement, s.originalIndex.coerceAtMost(it.childCount), s.originalLayoutParams) }

            // Each of the following restores runs only if enterFullscreen recorded a value for it.
            s.originalOrientation?.let {
                activity.requestedOrientation = it
            }
            s.originalSystemUiVisibility?.let {
                rootContent.systemUiVisibility = it
            }
            s.addedFullscreenFlag?.let {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }

            // Width and height are filled in only when savedStyles does not already hold them, so
            // every exit rewrites both styles.
            if (!s.savedStyles.containsKey(6)) {
                s.savedStyles[6] = s.originalWidth ?: ""
            }
            if (!s.savedStyles.containsKey(7)) {
                s.savedStyles[7] = s.originalHeight ?: ""
            }
            for (entry in s.savedStyles.entries) {
                k.applyStyleProperty(entry.key.toInt(),entry.value)
            }
            // All saved state is cleared so the next enter starts fresh on this controller.
            s.originalOrientation = null
            s.originalSystemUiVisibility = null
            s.addedFullscreenFlag = null
            s.savedStyles.clear()
            s.originalParent = null
            s.originalIndex = -1
            s.originalLayoutParams = null
            s.originalWidth = null
            s.originalHeight = null

            val uniPage = k.uniPage
            if (uniPage is Page) {
                uniPage.fullscreenElement = null
                uniPage.updateDialogVisibility(false)
            }
            s.orientationListener?.disable()
            s.orientationListener = null
            // Exiting reports success and complete before the event, the reverse of the order used
            // when entering.
            options?.success?.invoke()
            options?.complete?.invoke(null)
            k.dispatchEvent(UniEvent("fullscreenchange"))
            fullscreenParent.setTag(null)
        }
    }
}
