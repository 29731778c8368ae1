package io.dcloud.uniappxv.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.provider.Settings

/**
 * Device and window facts read from the system.
 */
object DeviceInfo {
    /** Status bar height in px, as last read by updateStatusBarHeight. */
    @JvmField
    var sStatusBarHeight = 0

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun isInMultiWindowMode(activity: Activity): Boolean = activity.isInMultiWindowMode

    /** The system's status bar height in px, 0 when the system gives none. */
    fun getStatusHeight(context: Context): Int {
        val res = context.resources
        // getIdentifier gives 0 when the dimen does not exist.
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    fun updateStatusBarHeight(activity: Activity) {
        sStatusBarHeight = getStatusHeight(activity)
    }

    /**
     * In split screen, "top" or "bottom" by where the window's centre lies on the screen; null
     * outside split screen.
     */
    fun getSplitScreenPosition(activity: Activity): String? {
        if (!isInMultiWindowMode(activity)) return null
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        val screenHeight = activity.resources.displayMetrics.heightPixels
        // Example: on a screen 2400 px high, a window centre at 1800 gives "bottom". A centre at
        // exactly 1200 gives "top".
        return if (frame.centerY() > screenHeight / 2) "bottom" else "top"
    }
}
