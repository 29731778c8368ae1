package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView

/**
 * BaseForBlock for-loop base block
 * 专用于原生视图的版本
 */
open class BaseForBlock__1(nodes: Any) : VaporFragment<UniNativeBaseView>(nodes){
     /**
      * Neighbour links for native-view blocks; all start null until a caller sets them.
      */
     open var prev: BaseForBlock__1? = null
     open var next: BaseForBlock__1? = null
     open var prevAnchor: BaseForBlock__1? = null
}
