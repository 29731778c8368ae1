/*
 * Tracks where new nodes go and wraps callbacks so they run under a fixed slot owner.
 * setInsertionState and resetInsertionState write the three insertion fields together.
 * withVaporCtx captures the current scopeOwner, and the function it returns runs through
 * invokeWithSlotOwner.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

open class VueTemplate<UniNodeType>(dev: Boolean = false) : Vue(dev) {
    open var insertionParent: UniNodeType? = null
    open var insertionAnchor: Any? = null
    /**
     * Null only before any set or after a reset; setInsertionState stores false unless last is
     * given.
     */
    open var isLastInsertion: Boolean? = null

    open fun resetInsertionState() {
        this.insertionParent = null
        this.insertionAnchor = null
        this.isLastInsertion = null
    }

    open fun setInsertionState(parent: UniNodeType?, anchor: Any? = null, last: Boolean = false) {
        this.insertionParent = parent
        this.insertionAnchor = anchor
        this.isLastInsertion = last
    }

    open fun withVaporCtx(fn: (UniSharedData) -> Any?): (UniSharedData?) -> Any? {
        // Read once here, so later changes to scopeOwner do not affect the returned function.
        val scopeOwner = this.scopeOwner as VueTemplateVaporComponentInstance<Any?>;
        return { given ->
            invokeWithSlotOwner(this, scopeOwner, fn, given)
        };
    }

    companion object {
        // Runs the function with the given instance as the current slot owner, restoring the previous one afterwards.
        private fun invokeWithSlotOwner(
            template: VueTemplate<*>,
            instance: VueTemplateVaporComponentInstance<*>,
            function: (UniSharedData) -> Any?,
            data: UniSharedData?
        ): Any? {
            val previous = template.setCurrentSlotOwner(instance);
            try {
                val result = (function as (UniSharedData?) -> Any?)(data);
                template.setCurrentSlotOwner(previous);
                return result;
            } catch (e: Throwable) {
                // Restored before rethrowing, so a failing callback does not leave its owner in
                // place.
                template.setCurrentSlotOwner(previous);
                throw e;
            }
        }
    }
}
