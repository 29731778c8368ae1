package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement

/** The state of an element v-for between its runs: the blocks shown, where they go. */
class CreateElementForEnv {
    var parentAnchor: UniElement? = null
    var oldBlocks: BlockVector<UniElement> = BlockVector()
    var newBlocks: BlockVector<UniElement> = BlockVector()
    var currentKey: Any? = null
    var parent: UniElement? = null
    var isMounted = false
}

/** The state of a native-view v-for between its runs. */
class CreateForEnv<T> {
    var oldBlocks: BlockVector<T> = BlockVector()
    var newBlocks: BlockVector<T>? = null
    var currentKey: Any? = null
    var parent: T? = null
    var parentAnchor: T? = null
    var isMounted = false
}

/** A step of a keyed v-for patch, at its new index. */
open class BaseOper(val index: Number)

/** Mount a new block for item (with key) of source at index. */
class MountOper(index: Number, val source: ResolvedSource?, val item: Tuple3<Any?, Any?, Number>?, val key: Any?) : BaseOper(index)

/** Move a kept block to index. */
class MoveOper(index: Number, val block: ForBlock) : BaseOper(index)

/**
 * The native-view form of MoveOper.
 */
class NativeViewMoveOper(index: Number, val block: NativeViewForBlock) : BaseOper(index)

/** The recycle pools a recycling v-for may share; each list keeps its own for now. */
class ElementRecycleContext

class NativeViewRecycleContext
