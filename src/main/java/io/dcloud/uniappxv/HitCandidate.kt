/*
 * Records a hit-test result: the element, its order, fixed-subtree flag and z-index path.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement

data class HitCandidate(
    val element: UniElement,
    val order: Int,
    val inFixedSubtree: Boolean,
    val zIndexPath: IntArray,
)
