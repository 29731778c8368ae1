package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData

/**
 * 单次 render 调用的参数与共享数据上下文。
 */
internal data class TemplateRenderVaporCtxInvocationFrame(
    val args: List<Any?>,
    val sharedDataInstance: IUniDynamicSharedData?
)
