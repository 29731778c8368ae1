/*
 * Data record pairing an Android view or NativeViewElement with a z-index, logical index, phase
 * and actual index.
 */
package io.dcloud.uniappxv

import android.view.View

data class MixedChildDrawEntry(
    @JvmField val zIndex: Int,
    @JvmField val logicalIndex: Int,
    val phase: Int,
    val actualIndex: Int,
    val androidView: View?,
    val virtualView: NativeViewElement?
)
