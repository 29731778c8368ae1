/*
 * Holds back drawing of the launch activity's views while `shouldKeepOnScreen` is true. On the
 * first pre-draw after that, it sets the window background from the app theme, unregisters itself
 * and lets the frame draw.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewTreeObserver
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.utils.UniLog

class SplashPreDrawListener(
    private val activity: AppLaunchActivity,
    private val app: UniAppImpl,
    private val observer: ViewTreeObserver,
    private val targetView: View
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Returning false cancels this frame and keeps the listener registered, so the check
        // repeats on the next pre-draw.
        if (activity.shouldKeepOnScreen) return false
        // The "auto" theme falls back to app.theme. Any value but "dark" gives a white
        // background.
        val theme = app.getAppTheme().let { if (it == "auto") app.theme else it }
        activity.window.setBackgroundDrawableResource(if (theme == "dark") android.R.color.black else android.R.color.white)
        try {
            // A captured observer that is no longer alive cannot be used, so removal falls back to
            // the target view's current observer; failures are only logged and drawing still
            // proceeds.
            if (observer.isAlive) observer.removeOnPreDrawListener(this)
            else targetView.viewTreeObserver.removeOnPreDrawListener(this)
        } catch (e: Exception) { UniLog.e("AppLaunchActivity", "removeOnPreDrawListener failed", e) }
        return true
    }
}
