package io.dcloud.uniappxv

import androidx.core.view.WindowInsetsCompat

/**
 * A callback waiting for a view's window insets; keep leaves it registered after a dispatch, and
 * dispatched marks it as called in the current dispatch. Compared by identity.
 */
class InsetsCallback(val callback: (WindowInsetsCompat) -> Unit, val keep: Boolean) {
    /**
     * Starts false, so a new callback counts as not yet called in any dispatch.
     */
    var dispatched = false
}
