/*
 * Defines a callable template render block whose convenience overloads all funnel into the two
 * list-taking invoke methods, packing positional arguments into a list in order. Implementers
 * supply only those two.
 */
package io.dcloud.uniappxv.vue.dynamic

interface TemplateRenderBlockHandle {
    /**
     * Null by default, meaning no shared-data parameter index unless an implementation overrides
     * it.
     */
    val sharedDataParamIndex: Int?
        get() = null

    fun invoke(args: List<Any?>): Any?

    fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData): Any?

    fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData, effectFirst: Boolean): Any? =
        invoke(args, sharedDataInstance)

    /**
     * Passes an empty list, so implementations must handle zero arguments.
     */
    fun invoke0(): Any? = invoke(emptyList())

    fun invoke1(arg0: Any? ): Any? = invoke(listOf(arg0))

    fun invoke1(arg0: Any? , sharedDataInstance: IUniDynamicSharedData): Any? = invoke(listOf(arg0), sharedDataInstance)

    fun invoke2(arg0: Any? , arg1: Any? ): Any? = invoke(listOf(arg0, arg1))

    fun invoke2(arg0: Any? , arg1: Any? , sharedDataInstance: IUniDynamicSharedData): Any? = invoke(listOf(arg0, arg1), sharedDataInstance)

    fun invoke3(arg0: Any? , arg1: Any? , arg2: Any? ): Any? = invoke(listOf(arg0, arg1, arg2))

    fun invoke3(arg0: Any? , arg1: Any? , arg2: Any? , sharedDataInstance: IUniDynamicSharedData): Any? = invoke(listOf(arg0, arg1, arg2), sharedDataInstance)
}
