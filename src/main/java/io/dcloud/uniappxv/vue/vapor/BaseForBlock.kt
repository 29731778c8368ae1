/*
 * Holds one loop item's nodes as a UniElement fragment, with prev, next and prevAnchor links to
 * neighbouring blocks.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement

/**
 * BaseForBlock for-loop base block
 */
open class BaseForBlock(nodes: Any) : VaporFragment<UniElement>(nodes){
     open var prev: BaseForBlock? = null
     open var next: BaseForBlock? = null
     open var prevAnchor: BaseForBlock? = null
}
