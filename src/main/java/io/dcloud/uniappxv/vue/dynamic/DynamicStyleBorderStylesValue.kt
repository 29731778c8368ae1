/*
 * Holds one integer border style value per side: top, right, bottom, left.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleBorderStylesValue(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int,
)
