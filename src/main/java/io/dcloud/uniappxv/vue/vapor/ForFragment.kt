package io.dcloud.uniappxv.vue.vapor

/**
 * ForFragment — fragment that holds for-loop blocks
 */
open class ForFragment<UniNodeType>(nodes: Any) : VaporFragment<UniNodeType>(nodes)
