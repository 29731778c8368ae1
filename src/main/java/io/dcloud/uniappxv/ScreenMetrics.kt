package io.dcloud.uniappxv

import android.app.Activity
import android.util.DisplayMetrics

/** The whole display's size in px, and whether the window has a system navigation bar. */
object ScreenMetrics {
    /**
     * getRealMetrics includes the system bars, so these are full-display sizes, not the window's.
     */
    private fun realMetrics(activity: Activity): DisplayMetrics =
        DisplayMetrics().also {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(it)
        }

    fun screenWidth(activity: Activity): Int = realMetrics(activity).widthPixels

    fun screenHeight(activity: Activity): Int = realMetrics(activity).heightPixels

    fun hasNavigationBar(activity: Activity): Boolean {
        val res = activity.resources
        val id = res.getIdentifier("config_showNavigationBar", "bool", "android")
        // The framework resource is looked up by name. A missing one gives id 0, which is read as
        // no navigation bar.
        return id > 0 && res.getBoolean(id)
    }
}
