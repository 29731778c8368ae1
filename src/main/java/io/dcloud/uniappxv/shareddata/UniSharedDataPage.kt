package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.runtime.UniPage

/**
 * The data of a compiled page, rendered into its UniPage (scope). It is the scope of the
 * components its template makes and keeps them by vue id until they unmount.
 */
abstract class UniSharedDataPage(scope: Any, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope as UniPage, options) {
    private val components = LinkedHashMap<Any, UniSharedDataComponent>()
    /**
     * Starts at 1 because the page's own vue id is 0.
     */
    private var nextVueId = 1

    override fun get_scope(): UniSharedDataPage = this

    /** Takes a component made in this page's scope; returns its vue id. */
    fun _registerComponent(component: UniSharedDataComponent): Any {
        val id = nextVueId++
        components[id] = component
        return id
    }

    fun _unregisterComponent(vueId: Any) {
        // An unknown id is ignored.
        components.remove(vueId)
    }
}
