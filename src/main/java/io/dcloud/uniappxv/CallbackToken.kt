/*
 * Pairs an insets callback with the view it was queued on, so that exact entry can be removed
 * later.
 */
package io.dcloud.uniappxv

import android.view.View

data class CallbackToken(val view: View, val callback: InsetsCallback)
