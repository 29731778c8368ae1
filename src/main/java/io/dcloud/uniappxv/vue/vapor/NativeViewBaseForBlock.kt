/*
 * Same linked loop block as BaseForBlock but over UniNativeBaseView nodes, with prev, next and
 * prevAnchor typed to this class.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView

/**
 * BaseForBlock for-loop base block
 * 专用于原生视图的版本
 */
open class NativeViewBaseForBlock(nodes: Any) : VaporFragment<UniNativeBaseView>(nodes){
     open var prev: NativeViewBaseForBlock? = null
     open var next: NativeViewBaseForBlock? = null
     open var prevAnchor: NativeViewBaseForBlock? = null
}
