/*
 * Finishes a tab bar animation once it ends. The listener sets the bar's final visibility and lays
 * the bar out at full height or 0. When a hide was pending, it makes every icon view except the
 * selected one INVISIBLE.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class TabBarAnimatorEndListener(private val tabBar: TabBarView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // An animator that is no longer tabBar.animator is ignored, so a replaced animation cannot
        // undo the state set by a newer one.
        if (tabBar.animator == animation) {
            tabBar.animator = null
            tabBar.bar.visibility = if (tabBar.visible) View.VISIBLE else View.GONE
            tabBar.layoutBar(if (tabBar.visible) tabBar.height else 0, true)
            if (tabBar.pendingHide) {
                tabBar.pendingHide = false
                for ((key, iv) in tabBar.views) {
                    if (key == tabBar.selectedKey) {
                        continue
                    }
                    if (iv.visibility != View.INVISIBLE) {
                        iv.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
}
