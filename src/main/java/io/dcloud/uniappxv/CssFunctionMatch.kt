package io.dcloud.uniappxv

/**
 * 用于 CSS 函数解析的命中结果
 */
data class CssFunctionMatch(val content: String, val start: Int, val endExclusive: Int)
