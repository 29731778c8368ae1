/*
 * Wraps a template render block handle so that each call runs through the function returned by
 * withElementVaporCtx. That function is handed only a nullable shared-data value, so invoke pushes
 * the call's arguments and shared-data instance as a frame onto a per-thread stack, calls the
 * function, and pops the frame afterwards. resolveElementBlockFromFrame reads the top frame,
 * forwards it to the wrapped handle and normalizes the result into an element block.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.withElementVaporCtx

internal class ElementVaporCtxBlockHandle(
    private val wrappedHandle: TemplateRenderBlockHandle,
) : TemplateRenderBlockHandle {
    /**
     * Each thread starts with its own empty list, so frames pushed on one thread are never read on
     * another.
     */
    val invocationStack: ThreadLocal<MutableList<TemplateRenderVaporCtxInvocationFrame>> =
        object : ThreadLocal<MutableList<TemplateRenderVaporCtxInvocationFrame>>() {
            override fun initialValue(): MutableList<TemplateRenderVaporCtxInvocationFrame> = mutableListOf()
        }

    val invoker = withElementVaporCtx { sharedData: UniSharedData? ->
        resolveElementBlockFromFrame(
            blockHandle = this,
            handle = wrappedHandle,
            sharedDataInstance = sharedData,
        )
    }

    override val sharedDataParamIndex: Int?
        get() = wrappedHandle.sharedDataParamIndex

    override fun invoke(args: List<Any?>): Any? {
        val frames = invocationStack.get()
        frames.add(TemplateRenderVaporCtxInvocationFrame(args = args, sharedDataInstance = null))
        return try {
            invoker(null)
        } finally {
            // Popping in finally keeps the stack balanced when the render block throws, so a later
            // call never reads a stale frame.
            frames.removeAt(frames.lastIndex)
        }
    }

    override fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData): Any? {
        val frames = invocationStack.get()
        frames.add(TemplateRenderVaporCtxInvocationFrame(args = args, sharedDataInstance = sharedDataInstance))
        return try {
            invoker(null)
        } finally {
            frames.removeAt(frames.lastIndex)
        }
    }
}

private fun resolveElementBlockFromFrame(
    blockHandle: ElementVaporCtxBlockHandle,
    handle: TemplateRenderBlockHandle,
    sharedDataInstance: UniSharedData?,
): Any? {
    val frames = blockHandle.invocationStack.get()
    // An empty stack means the invoker ran while no invoke was active on this thread, which fails
    // instead of calling the wrapped handle without arguments.
    val frame = frames.lastOrNull()
        ?: error("Dynamic render data adapter element vapor ctx block invoked without invocation frame.")
    val instance = frame.sharedDataInstance
    return if (instance != null) {
        normalizeTemplateRenderElementBlock(
            value = handle.invoke(args = frame.args, sharedDataInstance = instance),
        )
    } else {
        normalizeTemplateRenderElementBlock(
            value = handle.invoke(args = frame.args),
        )
    }
}
