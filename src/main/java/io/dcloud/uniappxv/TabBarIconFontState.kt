/*
 * Holds the icon-font settings of one tab bar item: its text, an optional selected text, a size in
 * dp, and colors.
 */
package io.dcloud.uniappxv

data class TabBarIconFontState(
    val text: String,
    val selectedText: String?,
    val fontSizeDp: Float?,
    val color: String?,
    val selectedColor: String?
)
