/*
 * Fragment for a dynamic component whose nodes start as an empty BlockVector. At construction it
 * captures the template's current component instance and slot owner so later renders can run
 * inside them. Until they are reassigned or overridden, update and renderBranch do nothing.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import kotlin.properties.Delegates

/**
 * DynamicFragment — Vapor dynamic component fragment
 */
open class DynamicFragment<UniNodeType>(vueInstance: VueTemplate<UniNodeType>,
                                        page: UniPage,
                                        anchorLabel: String = "",
                                        keyed: Boolean = false) : VaporFragment<UniNodeType>(BlockVector<UniNodeType>()){
    open var scope: EffectScope? = null
    open var current: Any? = null
    open var renderInstance: VueTemplateVaporComponentInstance<UniNodeType>? = null
    open var slotOwner: VueTemplateVaporComponentInstance<UniNodeType>? = null
    open var component: UniSharedDataComponent? = null
    lateinit var update: (BlockFnClass<UniNodeType>?, Any?) -> Unit
    lateinit var vueInstance: VueTemplate<UniNodeType>
    /**
     * Sets the template's current instance to renderInstance with the given scope, then its slot
     * owner to slotOwner, and runs render. The finally block restores the previous values in
     * reverse order, so the template's context is restored even if render throws.
     */
    open fun <T> runWithRenderContext(scope: EffectScope?, render: () -> T): T {
        val tuple = vueInstance.setCurrentInstance(renderInstance, scope)
        val instance = vueInstance.setCurrentSlotOwner(slotOwner)
        try {
            return render()
        } finally{
            vueInstance.setCurrentSlotOwner(instance)
            vueInstance.setCurrentInstance(tuple.first, tuple.second)
        }
    }
    open fun attrs(): Map<String, Any?>? {
        return null
    }
    open fun renderBranch(render: (UniSharedData) -> Any?, transition: Any?, parent: UniNodeType, instance: VueTemplateVaporComponentInstance<UniNodeType>?) = Unit
    open var keyed: Boolean by Delegates.notNull()
    init {
        this.keyed = keyed
        this.vueInstance = vueInstance
        // A null current instance is kept as null. An instance of any other class makes this cast
        // throw.
        this.renderInstance = vueInstance.currentInstance as VueTemplateVaporComponentInstance<UniNodeType>?
        this.slotOwner = vueInstance.currentSlotOwner as VueTemplateVaporComponentInstance<UniNodeType>?
        // 默认的 update 不做任何处理
        this.update = { _, _ -> }
    }
}
