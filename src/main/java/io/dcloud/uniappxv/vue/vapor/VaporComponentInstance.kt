/*
 * Minimal component instance holding an effect scope, mount flags, parent and root links, and the
 * shared-data component it was built with.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

/**
 * VaporComponentInstance — component instance shim
 */
open class VaporComponentInstance(component: UniSharedDataComponent?) {
    open var scope: EffectScope? = null
    open var isMounted: Boolean = false
    open var isUnmounted: Boolean = false
    open var parent: VaporComponentInstance? = null
    open var root: VaporComponentInstance? = null
    open var component: UniSharedDataComponent? = null
    init {
        this.component = component
    }
    /**
     * Call this only after parent is set and the parent has been initialized; otherwise root is
     * copied from the parent as null.
     */
    open fun initialize() {
        // 有父实例时沿用父实例的 root，否则自身即为 root
        val root: VaporComponentInstance? = if (this.parent != null) this.parent!!.root else this
        this.root = root
    }
}
