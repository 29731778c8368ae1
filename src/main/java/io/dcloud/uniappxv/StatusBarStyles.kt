/*
 * Sets the status bar icon appearance for a window. "black" turns the light-status-bar appearance
 * on, and any other value, including null, turns it off. From Android 11 (R) on this goes through
 * the WindowCompat insets controller; earlier versions toggle SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on
 * the decor view. A null window is ignored.
 */
package io.dcloud.uniappxv

import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat

internal abstract class StatusBarStyles {
    companion object {
        @JvmStatic
        fun setStatusBarStyle(window: Window?, style: String?) {
            if (window == null) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = style == "black"
                return
            }
            val flag = window.decorView.systemUiVisibility
            if (style == "black") {
                window.decorView.systemUiVisibility = flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                return
            }
            // xor runs only after checking that the bit is set, so it clears just that bit and
            // keeps the other visibility flags.
            if (flag and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                window.decorView.systemUiVisibility = flag xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}
