/*
 * Wraps a template render block handle so its calls run through the function returned by
 * withNativeViewVaporCtx. Because that function is called with only a nullable shared-data value,
 * invoke stores the real arguments and shared-data instance as a frame on a per-thread stack and
 * removes it once the call returns or throws. resolveNativeViewBlockFromFrame takes the newest
 * frame, forwards it to the wrapped handle and normalizes the result into a native-view block.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.withNativeViewVaporCtx

internal class NativeViewVaporCtxBlockHandle(
    private val wrappedHandle: TemplateRenderBlockHandle,
) : TemplateRenderBlockHandle {
    /**
     * The stack is last-in, first-out, so a nested invoke on the same thread reads its own frame
     * and the outer one is back on top afterwards.
     */
    val invocationStack: ThreadLocal<MutableList<TemplateRenderVaporCtxInvocationFrame>> =
        object : ThreadLocal<MutableList<TemplateRenderVaporCtxInvocationFrame>>() {
            override fun initialValue(): MutableList<TemplateRenderVaporCtxInvocationFrame> = mutableListOf()
        }

    val invoker = withNativeViewVaporCtx { sharedData: UniSharedData? ->
        resolveNativeViewBlockFromFrame(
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
            frames.removeAt(frames.lastIndex)
        }
    }

    override fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData): Any? {
        val frames = invocationStack.get()
        // A frame with a non-null instance makes the resolver call the two-argument overload of
        // the wrapped handle.
        frames.add(TemplateRenderVaporCtxInvocationFrame(args = args, sharedDataInstance = sharedDataInstance))
        return try {
            invoker(null)
        } finally {
            frames.removeAt(frames.lastIndex)
        }
    }
}

private fun resolveNativeViewBlockFromFrame(
    blockHandle: NativeViewVaporCtxBlockHandle,
    handle: TemplateRenderBlockHandle,
    sharedDataInstance: UniSharedData?,
): Any? {
    val frames = blockHandle.invocationStack.get()
    val frame = frames.lastOrNull()
        ?: error("Dynamic render data adapter native-view vapor ctx block invoked without invocation frame.")
    val instance = frame.sharedDataInstance
    // A null instance means the frame came from the one-argument invoke.
    return if (instance != null) {
        normalizeTemplateRenderNativeViewBlock(
            value = handle.invoke(args = frame.args, sharedDataInstance = instance),
        )
    } else {
        normalizeTemplateRenderNativeViewBlock(
            value = handle.invoke(args = frame.args),
        )
    }
}
