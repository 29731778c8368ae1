/*
 * Decodes style updates from a per-thread direct ByteBuffer and sends each decoded property to a
 * text layout, a hover element or a native view. On each thread, initBuffer must run before
 * flushBuffer or flushHoverBuffer, because it binds that thread's buffer to ElementEngine under
 * the thread id; cleanupBuffer unbinds it and drops both thread-local caches. flushBuffer parses
 * count entries with parseStyleItem, splits them into text, UI fast-path and other render groups,
 * and either applies them at once or queues RenderTasks on the Page. Queued UI-path updates carry
 * UiFastPendingToken objects, kept in pendingTokens per page and per element property, so a newer
 * update of the same property cancels an older queued one.
 */
package io.dcloud.uniappxv.bridge

import android.util.SparseArray
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.RenderTask
import io.dcloud.uniappxv.runtime.UniCSSCubicBezier
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix3D
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformPerspective
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate3D
import io.dcloud.uniappxv.runtime.UniCSSTransformScale
import io.dcloud.uniappxv.runtime.UniCSSTransformSkew
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniHoverClassElementImpl
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsMapOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * 样式传输管理器
 * 负责通过 ByteBuffer 接收并应用样式更新
 *
 * Buffer 格式（条目数量由调用方传入）：
 * [styleKey1: int32] [valueType1: int32] [value1: ...] ...
 *
 * 支持的值类型：
 * 1 = float32 (4 bytes)
 * 2 = string (4 bytes length + data, 按 4 字节对齐)
 * 3 = int32 (4 bytes)
 * 4 = CSSUnitValue (8 bytes: value(f32) + unit(i32))
 * 5 = NativeBorderStyle (4 bytes: style type int)
 * 6 = Transition list (itemCount(i32) + transitions[])
 * 7 = UInt8 (1 byte value, 3 bytes padding)
 * 8 = UInt8 array (count(i32) + values[uint8[]])
 * 9 = Int32 array (count(i32) + values[int32[]])
 * 10 = Float32 array (count(i32) + values[float32[]])
 * 11 = Float64 array (count(i32) + values[double[]])
 * 12 = Transform list (itemCount(i32) + transforms[])
 * 13 = BackgroundImage linear-gradient (hasValue(i32) + angle(i32) + stopCount(i32) + stops[])
 * 14 = TextShadow (hasColor(i32) + argbColor(i32) + offsetX(f32) + offsetY(f32) + blurRadius(f32))
 * 15 = TextDecoration (decoration(i32) + 3 个 int32, 共 16 bytes)
 * 16 = TimingFunction (type(i32) + optional bezier(f32[4]))
 * 17 = TransformOrigin (x,y,z as CSSUnitValue tuples)
 * 18 = BoxShadow (hasValue(i32) + inset(f32) + X(f32) + Y(f32) + blur(f32) + ARGB(i32))
 *
 * ⚠️ 性能优化版本：
 * - 使用 ThreadLocal<ByteBuffer> 缓存，避免重复分配
 * - 使用 IntArray/Array 替代 Pair 列表，避免装箱
 * - 预分配数组，减少 GC 压力
 */
object StyleTransferManager {
    // ⚠️ 静态变量，整个应用生命周期共享
    private val threadLocalBuffer = object : ThreadLocal<ByteBuffer>() {
        // Native byte order matters because ByteBuffer defaults to big-endian, and the int32 and
        // float32 fields written by the peer would be misread under that default. isBufferValid
        // checks against the same 64 * 4096 figure, so the two numbers must change together. Each
        // thread gets its own buffer on its first get().
        override fun initialValue(): ByteBuffer {
            // ✅ 使用直接内存（Direct Buffer），支持零拷贝 JNI 访问
            // 容量对齐到 4KB 边界（64 页 × 4096 = 262,144 字节）
            return ByteBuffer.allocateDirect(64 * 4096).order(ByteOrder.nativeOrder())
        }
    }
    
    // ThreadLocal 字符串缓冲区，避免频繁分配 ByteArray
    private val threadLocalStringBuffer = object : ThreadLocal<ByteArray>() {
        // parseStyleItem reuses this array for any string of up to 4096 bytes and allocates a
        // fresh array only for longer ones. The String is built from the first length bytes only,
        // so bytes left over from an earlier, longer string never leak into the result.
        override fun initialValue(): ByteArray {
            return ByteArray(4096) // 预分配 4KB
        }
    }
    
    // 值类型常量
    const val TYPE_FLOAT = 1           // float32
    /**
     * These values are the valueType int32 that follows each property id in the buffer, and
     * parseStyleItem switches on them. A type not listed here makes parseStyleItem return null,
     * and flushBuffer then drops the whole batch.
     */
    const val TYPE_STRING = 2          // string
    const val TYPE_INT = 3             // int32
    const val TYPE_UNIT_VALUE = 4      // CSSUnitValue (value + unit)
    const val TYPE_BORDER_STYLE = 5    // NativeBorderStyle
    const val TYPE_TRANSITION = 6      // Transition list
    const val TYPE_CSS_PROPERTY_ID = 7 // UInt8
    const val TYPE_CSS_PROPERTY_ID_ARRAY = 8 // UInt8Array
    const val TYPE_INT_ARRAY = 9 // Int32Array
    const val TYPE_FLOAT_ARRAY = 10 // Float32Array
    const val TYPE_DOUBLE_ARRAY = 11 // Float64Array
    const val TYPE_TRANSFORM = 12 // Transform list
    const val TYPE_BACKGROUND_IMAGE = 13 // BackgroundImage linear gradient
    const val TYPE_TEXT_SHADOW = 14 // TextShadow
    const val TYPE_TEXT_DECORATION = 15 // TextDecoration
    const val TYPE_TIMING_FUNCTION = 16 // Timing function
    const val TYPE_TRANSFORM_ORIGIN = 17 // Transform origin
    const val TYPE_BOX_SHADOW = 18 // BoxShadow

    private class UiFastPendingToken(
        @Volatile var cancelled: Boolean = false
    )

    // ⚠️ Lock-free Map: ConcurrentHashMap<flatKey, ConcurrentHashMap<key, UiFastPendingToken>>
    private val pendingTokens = ConcurrentHashMap<Long, ConcurrentHashMap<Long, UiFastPendingToken>>()

    /**
     * Native 方法：绑定共享缓冲区
     */
    fun bindSharedBufferNative(threadId: Long, buffer: ByteBuffer) = ElementEngine.bindSharedBuffer(threadId, buffer)
    
    /**
     * Native 方法：解绑共享缓冲区
     */
    fun unbindSharedBufferNative(threadId: Long) = ElementEngine.unbindSharedBuffer(threadId)

    /**
     * Must run on every thread that later calls flushBuffer or flushHoverBuffer. It creates this
     * thread's buffer on first use and binds it to ElementEngine under Thread.currentThread().id.
     * The flush methods read that same thread-local buffer from offset 0, so the entries must
     * already be in it when they are called.
     */
    fun initBuffer() {
        val buffer: ByteBuffer = threadLocalBuffer.get()
        bindSharedBufferNative(Thread.currentThread().id, buffer)
    }

    /**
     * The binding is removed before the thread-local buffer is released. After this call, a later
     * get() on the same thread would allocate a new buffer that stays unbound until initBuffer
     * runs again.
     */
    fun cleanupBuffer() {
        unbindSharedBufferNative(Thread.currentThread().id)
        threadLocalBuffer.remove()
        threadLocalStringBuffer.remove()
    }

    /**
     * pageKey puts appId in the high 32 bits and pageId in the low 32 bits. The 0xFFFFFFFF masks
     * stop a negative id from sign-extending into the other half: appId 1 and pageId -1 give
     * 0x00000001FFFFFFFF. registerPendingToken builds the high half from page.app.runtimeId, so
     * appId must be that runtime id for the keys to match. Every token under the page is
     * cancelled, so any of its tasks still in a queue skips its work.
     */
    internal fun clearUiFastPendingTokens(appId: Int, pageId: Int) {
        val pageKey =
            (appId.toLong() and 0xFFFFFFFFL) shl 32 or
                (pageId.toLong() and 0xFFFFFFFFL)
        pendingTokens.remove(pageKey)?.values?.forEach { token ->
            token.cancelled = true
        }
    }

    /**
     * 获取页面实例
     */
    private fun findPage(appId: Int, pageId: Int): Page? {
        // This returns null with a warning when the app or page is gone, and every caller then
        // returns quietly.
        val page = HostEngine.findAppById(appId)?.findPageById(pageId)
        if (page == null) {
            UniLog.w("StyleTransferManager", "Page not found: app=$appId, page=$pageId")
        }
        return page
    }
    
    /**
     * 验证 Buffer 容量
     */
    private fun isBufferValid(buffer: ByteBuffer): Boolean {
        // Must equal the size allocated in threadLocalBuffer.initialValue, 262,144 bytes. A
        // smaller buffer aborts the flush before any parsing starts.
        val expectedCapacity = 64 * 4096
        if (buffer.capacity() < expectedCapacity) {
            UniLog.e("StyleTransferManager", "Buffer capacity mismatch! Expected: $expectedCapacity, Actual: ${buffer.capacity()}")
            return false
        }
        return true
    }

    /**
     * Reads count entries for one element, starting at offset 0 of this thread's buffer, and
     * dispatches them. Only the value 1 counts as true for isTextElementValue and
     * isAnimationValue. In the general path any parse failure makes parseBuffer return null, and
     * the method then returns with no entry of the batch applied. The timing in finally covers
     * early returns as well.
     */
    fun flushBuffer(
        appId: Int,
        pageId: Int,
        elementId: Int,
        isTextElementValue: Int,
        isAnimationValue: Int,
        count: Int
    ) {
        val startTime = System.nanoTime()
        val isTextElement = isTextElementValue == 1
        val isAnimation = isAnimationValue == 1
        try {
            // A missing page ends the call before the buffer is read, so the entries in it are
            // ignored.
            val page = findPage(appId, pageId) ?: return
            val buffer: ByteBuffer = threadLocalBuffer.get()
            if (!isBufferValid(buffer)) {
                return
            }
            // 单条 UI 快速通道属性 (85-87, 93) 直接走单样式路径
            if (count == 1) {
                // Peeks at the first property id. remaining() >= 8 guarantees that the key and
                // type ints can be read. The position is then reset to 0 so that parseStyleItem
                // reads the entry from its start. For example, a lone entry with id 86 goes
                // straight to enqueueRenderStyle, which may apply it at once on the UI thread
                // without allocating the group arrays below.
                buffer.position(0)
                if (buffer.remaining() >= 8) {
                    val firstPropertyId = buffer.getInt()
                    if (firstPropertyId == 93 || firstPropertyId in 85..87) {
                        buffer.position(0)
                        val stringBuffer: ByteArray = threadLocalStringBuffer.get()
                        // The text-element check is not needed here: the text range is 68 until 85
                        // plus 65, so ids 85 to 87 and 93 can never be text styles. A null item
                        // ends the call without applying anything.
                        val item = parseStyleItem(buffer, stringBuffer, elementId, 0) ?: return
                        enqueueRenderStyle(page, elementId, item.propertyId, item.value, isAnimation)
                        return
                    }
                }
            }
            val stringBuffer: ByteArray = threadLocalStringBuffer.get()
            // parseBuffer returns arrays of exactly count entries in buffer order, or null if any
            // entry is malformed.
            val (propertyIds, values) = parseBuffer(buffer, count, stringBuffer, elementId) ?: return

            // 按去向分类：文本样式、UI 快速通道样式、其余渲染样式
            var textCount = 0
            var uiCount = 0
            // The first pass only counts, so that each group array can be sized exactly. The
            // second pass must test the same conditions in the same order, or an index would run
            // past its array. The text test comes first, so a property that qualifies as text
            // never reaches the UI group. For example, ids [70, 86, 12] on a text element give one
            // text, one UI and one render entry.
            for (i in 0 until count) {
                val propertyId = propertyIds[i]
                // 68 until 85 covers ids 68 to 84, so id 85 falls into the UI group. Id 65 counts
                // as text only when textStyleStore reports the element as a text element, and that
                // lookup runs again in the second pass, where it must give the same answer.
                if (isTextElement && (propertyId in 68 until 85 ||
                        propertyId == 65 && page.textStyleStore.isTextElement(elementId))
                ) {
                    textCount++
                } else if (propertyId == 93 || propertyId in 85..87) {
                    uiCount++
                }
            }
            // Whatever is neither text nor UI goes to the render group. With 5 entries, 2 text and
            // 1 UI, renderCount is 2.
            val renderCount = count - textCount - uiCount
            val textPropertyIds = IntArray(textCount)
            val textValues = arrayOfNulls<Any>(textCount)
            val uiPropertyIds = IntArray(uiCount)
            val uiValues = arrayOfNulls<Any>(uiCount)
            val renderPropertyIds = IntArray(renderCount)
            val renderValues = arrayOfNulls<Any>(renderCount)
            var uiIndex = 0
            var renderIndex = 0
            var textIndex = 0
            // Each group keeps the relative order that its entries had in the buffer, so later
            // entries for the same id are applied after earlier ones.
            for (i in 0 until count) {
                val propertyId = propertyIds[i]
                if (isTextElement && (propertyId in 68 until 85 ||
                        propertyId == 65 && page.textStyleStore.isTextElement(elementId))
                ) {
                    textPropertyIds[textIndex] = propertyId
                    textValues[textIndex] = values[i]
                    textIndex++
                } else if (propertyId == 93 || propertyId in 85..87) {
                    uiPropertyIds[uiIndex] = propertyId
                    uiValues[uiIndex] = values[i]
                    uiIndex++
                } else {
                    renderPropertyIds[renderIndex] = propertyId
                    renderValues[renderIndex] = values[i]
                    renderIndex++
                }
            }
            // Text styles are applied right away on the calling thread, without going through a
            // queue. When the text layout does not exist yet, the styles are stored and later
            // replayed by replayPendingTextStyles.
            if (textCount > 0) {
                val textLayout = page.getTextLayoutById(elementId)
                if (textLayout != null) {
                    applyTextStyles(textLayout, textPropertyIds, textValues, textCount, elementId)
                } else {
                    // 文本布局尚未创建，先缓存，待创建后回放
                    page.textStyleStore.putPendingStyles(elementId, textPropertyIds, textValues, textCount)
                }
            }
            // The UI group is sent with isUi true, so its tokens and the immediate UI-thread path
            // apply. The render group is sent with isUi false, and isAnimation chooses the
            // animation queue over the layout queue. The arrays are new for every call, so a
            // queued task can keep them after this method returns without a later flush
            // overwriting them.
            enqueueRenderStyles(page, elementId, uiPropertyIds, uiValues, uiCount, true, false)
            enqueueRenderStyles(page, elementId, renderPropertyIds, renderValues, renderCount, false, isAnimation)
        } finally {
            // Integer division truncates to whole milliseconds, so any duration from 16.0 to 16.99
            // ms gives 16 and does not log.
            val elapsedMs = (System.nanoTime() - startTime) / 1000000
            if (elapsedMs > 16L) {
                UniLog.w("StyleTransferManager", "Slow flushBuffer: ${elapsedMs}ms, items=$count, element=$elementId")
            }
        }
    }

    /**
     * supported 0 sends null hover styles, count 0 sends an empty map, and otherwise the buffer is
     * parsed into a map. A hover task is queued in every case except a missing page, an undersized
     * buffer or a parse failure. Example: supported 1 with count 0 turns hover on with no hover
     * styles.
     */
    fun flushHoverBuffer(appId: Int, pageId: Int, elementId: Int, count: Int, supported: Int) {
        val startTime = System.nanoTime()
        try {
            val page = findPage(appId, pageId) ?: return
            val hoverStyles: Map<Int, Any?>? = if (supported == 0) {
                null
            } else if (count == 0) {
                utsMapOf()
            } else {
                val buffer: ByteBuffer = threadLocalBuffer.get()
                if (!isBufferValid(buffer)) {
                    return
                }
                val stringBuffer: ByteArray = threadLocalStringBuffer.get()
                // A parse failure returns before any hover task is queued, so neither the hover
                // flag nor the hover styles change.
                val (propertyIds, values) = parseBuffer(buffer, count, stringBuffer, elementId) ?: return
                val styles = utsMapOf<Int, Any?>()
                for (i in 0 until count) {
                    // 属性 66 允许空值
                    if (values[i] != null || propertyIds[i] == 66) {
                        styles.put(propertyIds[i], values[i])
                    }
                }
                styles
            }
            // The task captures supported and the finished map. Both are applied together later,
            // on whichever thread runs the hover queue.
            page.enqueueHoverTaskInstance(RenderTask {
                applyHoverState(page, elementId, supported, hoverStyles)
            })
        } finally {
            val elapsedMs = (System.nanoTime() - startTime) / 1000000
            if (elapsedMs > 16L) {
                UniLog.w("StyleTransferManager", "Slow flushHoverBuffer: ${elapsedMs}ms, items=$count, element=$elementId")
            }
        }
    }

    /**
     * Only a UniHoverClassElementImpl accepts hover state. A missing element logs actualType as
     * null. hover() is called before setHoverStyles, so the flag is set before the new styles
     * arrive.
     */
    private fun applyHoverState(page: Page, elementId: Int, supported: Int, hoverStyles: Map<Int, Any?>?) {
        val element = page.elementManager.value.findElement(elementId)
        if (element !is UniHoverClassElementImpl) {
            UniLog.w(
                "StyleTransferManager",
                "Element not found or not HoverClassElement: element=$elementId, actualType=${element?.javaClass?.simpleName}"
            )
            return
        }
        element.hover(supported == 1)
        element.setHoverStyles(hoverStyles)
    }

    /**
     * The lookup, the removal and the replay all happen while holding the store's lock. Two
     * concurrent calls for the same element therefore cannot both take the same pending set, and
     * the set is applied at most once.
     */
    internal fun replayPendingTextStyles(page: Page, textLayout: UniTextLayout) {
        val elementId = textLayout.elementId
        val store = page.textStyleStore
        synchronized(store) {
            val pending = store.pendingStyles.get(elementId) ?: return
            store.pendingStyles.remove(elementId)
            replayTextStyles(textLayout, pending, elementId)
        }
    }

    /**
     * A null value is never passed to the layout and counts as a failure. A false return from
     * applyStyle also counts as a failure, and an exception is logged for that property while the
     * loop goes on. Example: three values with one null and one false return give success=1 and
     * failed=2.
     */
    private fun applyTextStyles(
        layout: UniTextLayout,
        propertyIds: IntArray,
        values: Array<Any?>,
        count: Int,
        elementId: Int
    ) {
        var failCount = 0
        var successCount = 0
        for (i in 0 until count) {
            val value = values[i]
            if (value != null) {
                try {
                    if (layout.applyStyle(propertyIds[i], value)) {
                        successCount++
                        continue
                    }
                } catch (e: Exception) {
                    UniLog.e("StyleTransferManager", "Failed to set text style: property=${propertyIds[i]}, element=$elementId, error=${e.message}")
                }
            }
            failCount++
        }
        if (failCount > 0) {
            UniLog.w("StyleTransferManager", "Text style application: success=$successCount, failed=$failCount, element=$elementId")
        }
    }

    /**
     * value!! throws a NullPointerException for a null entry. The catch logs it and counts it as a
     * failure, so the remaining entries are still replayed. Entries are applied in SparseArray key
     * order.
     */
    private fun replayTextStyles(layout: UniTextLayout, styles: SparseArray<*>, elementId: Int) {
        val size = styles.size()
        var failCount = 0
        var successCount = 0
        for (i in 0 until size) {
            val key = styles.keyAt(i)
            val value = styles.valueAt(i)
            try {
                if (layout.applyStyle(key, value!!)) {
                    successCount++
                    continue
                }
            } catch (e: Exception) {
                UniLog.e("StyleTransferManager", "Failed to replay text style: property=$key, element=$elementId, error=${e.message}")
            }
            failCount++
        }
        if (failCount > 0) {
            UniLog.w("StyleTransferManager", "Pending text style replay: success=$successCount, failed=$failCount, element=$elementId")
        }
    }

    /**
     * The view is looked up when the task runs, not when it is created, so a view made after
     * enqueueing is still found. If no view exists at run time, the update is logged and dropped
     * with no retry.
     */
    private class FallbackRenderTask(
        private val page: Page,
        private val elementId: Int,
        private val callback: (UniNativeBaseView) -> Unit
    ) : RenderTask {
        override fun run() {
            val view = page.findNativeView(elementId)
            if (view != null) {
                callback(view)
            } else {
                UniLog.w("StyleTransferManager", "View not found: element=$elementId")
            }
        }
    }

    private class UiOnlyRenderTask(
        private val page: Page,
        private val elementId: Int,
        private val callback: (UniNativeBaseView) -> Unit,
        private val fallbackTask: RenderTask
    ) : RenderTask {
        override fun run() {
            val view = page.findNativeView(elementId)
            if (view != null) {
                callback(view)
            } else {
                page.enqueueLayoutTask(fallbackTask)
            }
        }
    }

    /**
     * elementKey packs elementId into the high half and propertyId into the low half, using the
     * same masking as pageKey. For example, element 5 and property 86 give 0x0000000500000056. The
     * token is registered when the task is created, not when it runs, so a later update can cancel
     * it while it still waits in a queue.
     */
    private fun registerPendingToken(
        page: Page,
        elementId: Int,
        propertyId: Int
    ): UiFastPendingToken {
        val token = UiFastPendingToken()
        val pageKey =
            (page.app.runtimeId.toLong() and 0xFFFFFFFFL) shl 32 or
                (page.pageId.toLong() and 0xFFFFFFFFL)
        val pageTokens = pendingTokens.getOrPut(pageKey) { ConcurrentHashMap() }
        val elementKey =
            (elementId.toLong() and 0xFFFFFFFFL) shl 32 or
                (propertyId.toLong() and 0xFFFFFFFFL)
        // put returns the token it replaced. Cancelling that token means the older queued task
        // finds cancelled set and skips its work.
        val old = pageTokens.put(elementKey, token)
        old?.cancelled = true
        return token
    }

    /**
     * The two-argument remove deletes the entry only if it still maps to this exact token. An
     * older task that finishes late therefore cannot remove the token that a newer update
     * registered for the same property. The per-page map itself stays in place even when it is
     * empty.
     */
    private fun removePendingToken(
        page: Page,
        elementId: Int,
        propertyId: Int,
        token: UiFastPendingToken
    ) {
        val pageKey =
            (page.app.runtimeId.toLong() and 0xFFFFFFFFL) shl 32 or
                (page.pageId.toLong() and 0xFFFFFFFFL)
        val pageTokens = pendingTokens[pageKey] ?: return
        val elementKey =
            (elementId.toLong() and 0xFFFFFFFFL) shl 32 or
                (propertyId.toLong() and 0xFFFFFFFFL)
        pageTokens.remove(elementKey, token)
    }

    /**
     * Passes each non-null token to removePendingToken. It does not set cancelled itself.
     */
    private fun cancelPendingTokens(
        page: Page,
        elementId: Int,
        propertyIds: IntArray,
        tokens: Array<UiFastPendingToken?>,
        count: Int
    ) {
        for (i in 0 until count) {
            val token = tokens[i]
            if (token != null) {
                removePendingToken(page, elementId, propertyIds[i], token)
            }
        }
    }

    /**
     * value is null only where a parser returns a null value on success, such as a background
     * image written without a value.
     */
    private data class ParsedStyleItem(val propertyId: Int, val value: Any?)
    /**
     * A nullable return alone could not tell "no gradient" from "bad data". success=true with a
     * null value means hasValue was 0, and success=false means the batch must be dropped.
     */
    private data class BackgroundImageReadResult(val success: Boolean, val value: UniNativeLinearGradient?)

    /**
     * Always starts at offset 0 and reads the entries back to back, so each entry starts where the
     * previous payload ended. For example, a float entry takes 12 bytes, so the next entry starts
     * at 12. A null item, a BufferUnderflowException from reading past the limit, or an
     * IllegalArgumentException from position() all give null for the whole batch.
     */
    private fun parseBuffer(
        buffer: ByteBuffer,
        count: Int,
        stringBuffer: ByteArray,
        elementId: Int
    ): Pair<IntArray, Array<Any?>>? {
        buffer.position(0)
        val propertyIds = IntArray(count)
        val values = arrayOfNulls<Any>(count)
        var index = 0
        while (index < count) {
            try {
                val item = parseStyleItem(buffer, stringBuffer, elementId, index) ?: return null
                propertyIds[index] = item.propertyId
                values[index] = item.value
                index++
            } catch (e: Exception) {
                UniLog.e("StyleTransferManager", "Parse buffer failed: element=$elementId, error=${e.message}", e)
                return null
            }
        }
        return Pair(propertyIds, values)
    }

    /**
     * Reads the key and type int32s and then a payload whose size depends on the type, leaving the
     * position at the start of the next entry. When it returns null, the position is left wherever
     * reading stopped, and callers abandon the buffer.
     */
    private fun parseStyleItem(
        buffer: ByteBuffer,
        stringBuffer: ByteArray,
        elementId: Int,
        index: Int
    ): ParsedStyleItem? {
        val propertyId = buffer.getInt()
        val valueType = buffer.getInt()
        when (valueType) {
            TYPE_FLOAT -> return ParsedStyleItem(propertyId, buffer.getFloat())
            TYPE_STRING -> {
                val length = buffer.getInt()
                // The length must fit in the remaining bytes before anything is copied. A negative
                // or oversized length is logged and the method falls through to return null.
                if (length >= 0 && length <= buffer.remaining()) {
                    val bytes = if (length > stringBuffer.size) ByteArray(length) else stringBuffer
                    buffer.get(bytes, 0, length)
                    // 字符串按 4 字节对齐
                    val padding = (4 - length % 4) % 4
                    if (padding > 0) {
                        buffer.position(buffer.position() + padding)
                    }
                    return ParsedStyleItem(propertyId, String(bytes, 0, length, Charsets.UTF_8))
                }
                UniLog.e("StyleTransferManager", "Invalid string length: $length, element=$elementId, property=$propertyId")
            }
            TYPE_INT -> return ParsedStyleItem(propertyId, buffer.getInt())
            // The payload is 8 bytes: the float value and then the int unit.
            TYPE_UNIT_VALUE -> {
                val value = buffer.getFloat()
                val unit = buffer.getInt()
                return ParsedStyleItem(propertyId, UniCSSUnitValue(value, unit))
            }
            TYPE_BORDER_STYLE -> {
                val style = buffer.getInt()
                return ParsedStyleItem(propertyId, UniNativeBorderStyle.from(style))
            }
            TYPE_TRANSITION -> {
                // 条目起始位置（含 key 与 type 两个 int32），用于计算对齐
                val itemStart = buffer.position() - 8
                val itemCount = buffer.getInt()
                if (itemCount < 0) {
                    UniLog.e("StyleTransferManager", "Invalid transition itemCount: $itemCount, element=$elementId, property=$propertyId")
                    return null
                }
                val transitions = UTSArray<UniCSSTransition>()
                for (i in 0 until itemCount) {
                    // The 16 bytes are duration, delay, transition property and timing type. A
                    // negative itemCount is rejected above, and an itemCount of 0 yields an empty
                    // list.
                    if (buffer.remaining() < 16) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transition item, element=$elementId, property=$propertyId")
                        return null
                    }
                    val duration = buffer.getFloat()
                    val delay = buffer.getFloat()
                    val transitionProperty = buffer.getInt()
                    val timingType = buffer.getInt()
                    // Types 0 to 4 carry no extra bytes, and type 5 adds four floats of
                    // cubic-bezier control points. Any other type reads nothing more and becomes
                    // type 0.
                    val timingFunction = when (timingType) {
                        0, 1, 2, 3, 4 -> UniCSSTransitionTimingFunction(timingType)
                        5 -> {
                            if (buffer.remaining() < 16) {
                                UniLog.e("StyleTransferManager", "Insufficient bytes for cubic-bezier payload, element=$elementId, property=$propertyId")
                                return null
                            }
                            val x1 = buffer.getFloat()
                            val y1 = buffer.getFloat()
                            val x2 = buffer.getFloat()
                            val y2 = buffer.getFloat()
                            UniCSSTransitionTimingFunction(5, UniCSSCubicBezier(x1, y1, x2, y2))
                        }
                        else -> UniCSSTransitionTimingFunction(0)
                    }
                    transitions.add(UniCSSTransition(duration, delay, transitionProperty, timingFunction))
                }
                val padding = (4 - (buffer.position() - itemStart) % 4) % 4
                if (padding > 0) {
                    if (padding > buffer.remaining()) {
                        UniLog.e("StyleTransferManager", "Invalid transition padding: $padding, element=$elementId, property=$propertyId")
                        return null
                    }
                    buffer.position(buffer.position() + padding)
                }
                return ParsedStyleItem(propertyId, transitions)
            }
            TYPE_CSS_PROPERTY_ID -> {
                // The byte is masked with 0xFF to read it as unsigned. A byte of 0xC8 is -56 from
                // get() and 200 after masking. The next 3 bytes are padding and are skipped, so
                // the value occupies a full 4-byte slot.
                val value = buffer.get().toInt() and 0xFF
                buffer.position(buffer.position() + 3)
                return ParsedStyleItem(propertyId, value)
            }
            TYPE_CSS_PROPERTY_ID_ARRAY -> {
                // Each element takes a 4-byte slot, as in the single UInt8 case, so n values
                // occupy 4 + 4n bytes. A negative size reads no elements and gives an empty array.
                val size = buffer.getInt()
                val array = UTSArray<Int>()
                for (i in 0 until size) {
                    val value = buffer.get().toInt() and 0xFF
                    buffer.position(buffer.position() + 3)
                    array.add(value)
                }
                return ParsedStyleItem(propertyId, array)
            }
            TYPE_INT_ARRAY -> {
                // Layout is a count followed by that many int32s, 4 + 4n bytes in total.
                val size = buffer.getInt()
                val array = UTSArray<Int>()
                for (i in 0 until size) {
                    array.add(buffer.getInt())
                }
                return ParsedStyleItem(propertyId, array)
            }
            TYPE_FLOAT_ARRAY -> {
                // Layout is a count followed by that many float32s, 4 + 4n bytes in total.
                val size = buffer.getInt()
                val array = UTSArray<Float>()
                for (i in 0 until size) {
                    array.add(buffer.getFloat())
                }
                return ParsedStyleItem(propertyId, array)
            }
            TYPE_DOUBLE_ARRAY -> {
                // Each double is 8 bytes, so n values occupy 4 + 8n bytes, read in the buffer's
                // native order.
                val size = buffer.getInt()
                val array = UTSArray<Double>()
                for (i in 0 until size) {
                    array.add(buffer.getDouble())
                }
                return ParsedStyleItem(propertyId, array)
            }
            TYPE_TRANSFORM -> {
                // A null list means the transform data was malformed, and the whole batch is
                // dropped.
                val transforms = parseTransform(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, transforms)
            }
            TYPE_BACKGROUND_IMAGE -> {
                // An absent gradient still succeeds and yields a null value, which is passed on as
                // a style value.
                val result = parseBackgroundImage(buffer, elementId, propertyId)
                if (!result.success) {
                    return null
                }
                return ParsedStyleItem(propertyId, result.value)
            }
            TYPE_TEXT_SHADOW -> {
                val shadow = parseTextShadow(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, shadow)
            }
            TYPE_TEXT_DECORATION -> {
                val decoration = parseTextDecoration(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, decoration)
            }
            TYPE_TIMING_FUNCTION -> {
                val timingFunction = parseTimingFunction(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, timingFunction)
            }
            TYPE_TRANSFORM_ORIGIN -> {
                val origin = parseTransformOrigin(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, origin)
            }
            TYPE_BOX_SHADOW -> {
                val shadow = parseBoxShadow(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, shadow)
            }
            else -> {
                // The entry ends the parse here. Its payload size is unknown, so later entries
                // could not be located.
                UniLog.e("StyleTransferManager", "Unknown type: $valueType at index $index, property=$propertyId, element=$elementId")
            }
        }
        return null
    }

    /**
     * Always consumes 12 bytes (present flag, value, unit), even when the flag is 0, so the layout
     * stays fixed. It does no bounds check itself, so callers check remaining() first. For
     * example, three values need 36 bytes.
     */
    private fun readUnitValue(buffer: ByteBuffer): UniCSSUnitValue? {
        val present = buffer.getInt() != 0
        val value = buffer.getFloat()
        val unit = buffer.getInt()
        return if (present) UniCSSUnitValue(value, unit) else null
    }

    /**
     * Each item is a type int32 followed by a fixed payload. Type 0 takes 24 bytes, type 1 takes
     * 64, types 2 to 6 take 12, type 7 takes 48, types 8 to 12 take 36, types 13 to 15 take 24,
     * and types 16 to 20 take 36. Every size check counts only the payload, because the type int
     * was already read. An unknown type or a short payload returns null for the whole list.
     */
    private fun parseTransform(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): UTSArray<*>? {
        val itemCount = buffer.getInt()
        if (itemCount < 0) {
            UniLog.e("StyleTransferManager", "Invalid transform itemCount: $itemCount, element=$elementId, property=$propertyId")
            return null
        }
        val list = ArrayList<Any>(itemCount)
        for (i in 0 until itemCount) {
            if (buffer.remaining() < 4) {
                UniLog.e("StyleTransferManager", "Insufficient bytes for transform type, element=$elementId, property=$propertyId")
                return null
            }
            when (val type = buffer.getInt()) {
                0 -> {
                    if (buffer.remaining() < 24) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform matrix payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(
                        UniCSSTransformMatrix(
                            buffer.getFloat(),
                            buffer.getFloat(),
                            buffer.getFloat(),
                            buffer.getFloat(),
                            buffer.getFloat(),
                            buffer.getFloat()
                        )
                    )
                }
                1 -> {
                    if (buffer.remaining() < 64) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform matrix3d payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val matrix = UniCSSTransformMatrix3D()
                    for (row in 0 until 4) {
                        for (col in 0 until 4) {
                            // The 16 floats fill the matrix row by row, each widened to a double.
                            matrix.matrix[row][col] = buffer.getFloat().toDouble()
                        }
                    }
                    list.add(matrix)
                }
                2 -> {
                    if (buffer.remaining() < 12) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform perspective payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val perspective = UniCSSTransformPerspective()
                    perspective.distance = readUnitValue(buffer)
                    list.add(perspective)
                }
                3, 4, 5, 6 -> {
                    if (buffer.remaining() < 12) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform rotate payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val rotate = UniCSSTransformRotate()
                    rotate.type = type
                    rotate.a = readUnitValue(buffer)
                    list.add(rotate)
                }
                7 -> {
                    if (buffer.remaining() < 48) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform rotate3d payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val rotate = UniCSSTransformRotate3D()
                    rotate.type = type
                    // For x, y and z only the numeric value is kept and the unit is dropped; an
                    // absent value becomes null. The angle a keeps its unit.
                    rotate.x = readUnitValue(buffer)?.value
                    rotate.y = readUnitValue(buffer)?.value
                    rotate.z = readUnitValue(buffer)?.value
                    rotate.a = readUnitValue(buffer)
                    list.add(rotate)
                }
                8, 9, 10, 11, 12 -> {
                    if (buffer.remaining() < 36) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform scale payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val scale = UniCSSTransformScale()
                    scale.type = type
                    scale.x = readUnitValue(buffer)
                    scale.y = readUnitValue(buffer)
                    scale.z = readUnitValue(buffer)
                    list.add(scale)
                }
                13, 14, 15 -> {
                    if (buffer.remaining() < 24) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform skew payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val skew = UniCSSTransformSkew()
                    skew.type = type
                    skew.x = readUnitValue(buffer)
                    skew.y = readUnitValue(buffer)
                    list.add(skew)
                }
                16, 17, 18, 19, 20 -> {
                    if (buffer.remaining() < 36) {
                        UniLog.e("StyleTransferManager", "Insufficient bytes for transform translate payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val translate = UniCSSTransformTranslate()
                    translate.type = type
                    translate.x = readUnitValue(buffer)
                    translate.y = readUnitValue(buffer)
                    translate.z = readUnitValue(buffer)
                    list.add(translate)
                }
                else -> {
                    UniLog.e("StyleTransferManager", "Unknown transform type: $type, element=$elementId, property=$propertyId")
                    return null
                }
            }
        }
        // List order follows buffer order, so the transforms keep the order the writer gave them.
        return UTSArray.from(list)
    }

    private fun parseTransformOrigin(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): UniCSSTransformOrigin? {
        // 36 bytes is three readUnitValue slots of 12 bytes each, for x, y and z. Any of them can
        // be null when its present flag is 0.
        if (buffer.remaining() < 36) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for transform origin, element=$elementId, property=$propertyId")
            return null
        }
        return UniCSSTransformOrigin(
            readUnitValue(buffer),
            readUnitValue(buffer),
            readUnitValue(buffer)
        )
    }

    /**
     * hasValue 0 consumes only 4 bytes and succeeds with no gradient. Otherwise an 8-byte header
     * holds the angle and the stop count, followed by 12 bytes per stop (color, present flag,
     * position). For example, 2 stops need 24 bytes after the header.
     */
    private fun parseBackgroundImage(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): BackgroundImageReadResult {
        val hasValue = buffer.getInt() != 0
        if (!hasValue) {
            return BackgroundImageReadResult(true, null)
        }
        if (buffer.remaining() < 8) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for background image header, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        val angle = buffer.getInt()
        val stopCount = buffer.getInt()
        if (stopCount < 0) {
            UniLog.e("StyleTransferManager", "Invalid background image stopCount: $stopCount, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        if (buffer.remaining() < stopCount * 12) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for background image stops, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        val stops = ArrayList<UniNativeLinearGradientColorStop>(stopCount)
        for (i in 0 until stopCount) {
            val color = buffer.getInt()
            val stopPresent = buffer.getInt() != 0
            // The position float is always read, to keep the 12-byte stride, and is replaced by
            // -1f when the stop has no position.
            val position = buffer.getFloat().let { if (stopPresent) it else -1f }
            stops.add(UniNativeLinearGradientColorStop(color, position))
        }
        return BackgroundImageReadResult(true, UniNativeLinearGradient(angle, UTSArray.from(stops)))
    }

    private fun parseTextDecoration(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): Int? {
        // Needs all 16 bytes. Only the first int is used, and the other three are read only to
        // move past them.
        if (buffer.remaining() < 16) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for text decoration, element=$elementId, property=$propertyId")
            return null
        }
        val decoration = buffer.getInt()
        buffer.getInt()
        buffer.getInt()
        buffer.getInt()
        // Clamps to 0 to 3, so a value of 7 becomes 3 and -2 becomes 0.
        return decoration.coerceIn(0, 3)
    }

    private fun parseTextShadow(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): UniCSSTextShadow? {
        // Needs 20 bytes: a flag, a color and three floats. The constructor takes the offsets and
        // blur first and the color last, which differs from the wire order. The color is null when
        // the flag is 0.
        if (buffer.remaining() < 20) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for text shadow, element=$elementId, property=$propertyId")
            return null
        }
        val hasColor = buffer.getInt() != 0
        val color = buffer.getInt()
        val offsetX = buffer.getFloat()
        val offsetY = buffer.getFloat()
        val blurRadius = buffer.getFloat()
        return UniCSSTextShadow(offsetX, offsetY, blurRadius, if (hasColor) color else null)
    }

    private fun parseBoxShadow(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): UniNativeBoxShadow? {
        // Needs 24 bytes. The hasValue flag is passed into UniNativeBoxShadow as it is, so a 0
        // flag still produces an object. inset is read as a float.
        if (buffer.remaining() < 24) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for box shadow, element=$elementId, property=$propertyId")
            return null
        }
        val hasValue = buffer.getInt() != 0
        val inset = buffer.getFloat()
        val offsetX = buffer.getFloat()
        val offsetY = buffer.getFloat()
        val blur = buffer.getFloat()
        val color = buffer.getInt()
        return UniNativeBoxShadow(hasValue, inset, offsetX, offsetY, blur, color)
    }

    /**
     * Types 0 to 4 read nothing more, and type 5 needs 16 more bytes of bezier control points.
     * Unlike an unknown transform type, an unknown type here only logs a warning and becomes type
     * 0, so the batch still parses.
     */
    private fun parseTimingFunction(
        buffer: ByteBuffer,
        elementId: Int,
        propertyId: Int
    ): UniCSSTransitionTimingFunction? {
        if (buffer.remaining() < 4) {
            UniLog.e("StyleTransferManager", "Insufficient bytes for timing function type, element=$elementId, property=$propertyId")
            return null
        }
        return when (val type = buffer.getInt()) {
            0, 1, 2, 3, 4 -> UniCSSTransitionTimingFunction(type)
            5 -> {
                if (buffer.remaining() < 16) {
                    UniLog.e("StyleTransferManager", "Insufficient bytes for timing function bezier, element=$elementId, property=$propertyId")
                    return null
                }
                UniCSSTransitionTimingFunction(type, UniCSSCubicBezier(
                    buffer.getFloat(),
                    buffer.getFloat(),
                    buffer.getFloat(),
                    buffer.getFloat()
                ))
            }
            else -> {
                UniLog.w("StyleTransferManager", "Unknown timing function type: $type, element=$elementId, property=$propertyId")
                UniCSSTransitionTimingFunction(0)
            }
        }
    }

    /**
     * On the UI thread with an existing view, any queued update of the same property is cancelled
     * and removed, and then the new value is applied at once. Otherwise the update goes to the
     * render queue as a token-guarded task. Without the cancellation, a stale queued task could
     * run later and overwrite this newer value.
     */
    private fun enqueueRenderStyle(
        page: Page,
        elementId: Int,
        propertyId: Int,
        value: Any?,
        isAnimation: Boolean
    ) {
        val apply: (UniNativeBaseView) -> Unit = { view ->
            applyStyleToView(view, propertyId, value, elementId)
        }
        if (ThreadManager.isUIThread()) {
            val view = page.nativeViewManager.getView(elementId)
            if (view != null) {
                val pageKey =
                    (page.app.runtimeId.toLong() and 0xFFFFFFFFL) shl 32 or
                        (page.pageId.toLong() and 0xFFFFFFFFL)
                // The keys match those built by registerPendingToken. The one-argument remove
                // drops whatever token is currently registered for this property.
                pendingTokens[pageKey]?.let { pageTokens ->
                    val elementKey =
                        (elementId.toLong() and 0xFFFFFFFFL) shl 32 or
                            (propertyId.toLong() and 0xFFFFFFFFL)
                    pageTokens.remove(elementKey)?.let { old ->
                        old.cancelled = true
                    }
                }
                apply(view)
                return
            }
            // Even on the UI thread, a view that does not exist yet means the update has to wait
            // in the render queue.
            page.enqueueRenderTaskInstance(
                createRenderStyleTask(
                    page = page,
                    elementId = elementId,
                    propertyId = propertyId,
                    work = apply
                )
            )
        } else {
            page.enqueueRenderTaskInstance(
                createRenderStyleTask(
                    page = page,
                    elementId = elementId,
                    propertyId = propertyId,
                    work = apply
                )
            )
        }
    }

    /**
     * Applies the entries in array order, so for a repeated key the last value wins. One failing
     * entry does not stop the rest, and only the count of failures is logged.
     */
    private fun applyStylesToView(
        view: UniNativeBaseView,
        keys: IntArray,
        values: Array<Any?>,
        count: Int,
        elementId: Int
    ) {
        var successCount = 0
        var failCount = 0
        for (i in 0 until count) {
            if (applyStyleToView(view, keys[i], values[i], elementId)) {
                successCount++
            } else {
                failCount++
            }
        }
        if (failCount > 0) {
            UniLog.w("StyleTransferManager", "Style application: success=$successCount, failed=$failCount, element=$elementId")
        }
    }

    /**
     * count <= 0 returns before any task or token is created, which happens whenever a group is
     * empty. The isUi branch works like enqueueRenderStyle but for several properties: it cancels
     * every queued token of those properties and applies them at once on the UI thread when the
     * view exists, and otherwise it queues createRenderStylesTask.
     */
    private fun enqueueRenderStyles(
        page: Page,
        elementId: Int,
        propertyIds: IntArray,
        values: Array<Any?>,
        count: Int,
        isUi: Boolean,
        isAnimation: Boolean
    ) {
        if (count <= 0) {
            return
        }
        val fallbackTask = FallbackRenderTask(page, elementId) { view ->
            applyStylesToView(view, propertyIds, values, count, elementId)
        }
        if (isUi) {
            if (ThreadManager.isUIThread()) {
                val view = page.nativeViewManager.getView(elementId)
                if (view != null) {
                    for (i in 0 until count) {
                        val propertyId = propertyIds[i]
                        // Runs once per property, so each UI property's older queued update is
                        // cancelled before the batch is applied.
                        pendingTokens[(page.app.runtimeId.toLong() and 0xFFFFFFFFL) shl 32 or (page.pageId.toLong() and 0xFFFFFFFFL)]?.let { pageTokens ->
                            val elementKey = (elementId.toLong() and 0xFFFFFFFFL) shl 32 or (propertyId.toLong() and 0xFFFFFFFFL)
                            pageTokens.remove(elementKey)?.let { old -> old.cancelled = true }
                        }
                    }
                    applyStylesToView(view, propertyIds, values, count, elementId)
                } else {
                    page.enqueueRenderTaskInstance(
                        createRenderStylesTask(
                            page = page,
                            elementId = elementId,
                            propertyIds = propertyIds,
                            count = count,
                            values = values
                        )
                    )
                }
            } else {
                page.enqueueRenderTaskInstance(
                    createRenderStylesTask(
                        page = page,
                        elementId = elementId,
                        propertyIds = propertyIds,
                        count = count,
                        values = values
                    )
                )
            }
            return
        }
        // Non-UI updates get no tokens, so a later flush never cancels an earlier one. Both run
        // when their task is reached. If no view exists at that point, FallbackRenderTask logs and
        // drops the update.
        if (!isUi) {
            if (isAnimation) {
                page.enqueueAnimationTaskInstance(fallbackTask)
            } else {
                page.enqueueLayoutTask(fallbackTask)
            }
            return
        }
        val uiTask = UiOnlyRenderTask(
            page = page,
            elementId = elementId,
            callback = { view ->
                applyStylesToView(view, propertyIds, values, count, elementId)
            },
            fallbackTask = fallbackTask
        )
        if (ThreadManager.isUIThread()) {
            val view = page.nativeViewManager.getView(elementId)
            if (view != null) {
                applyStylesToView(view, propertyIds, values, count, elementId)
            } else {
                page.enqueueRenderTaskInstance(uiTask)
            }
        } else {
            page.enqueueRenderTaskInstance(uiTask)
        }
    }

    /**
     * This is the second and last attempt, run from the layout queue. The token is removed in
     * finally, so it is removed even if work throws. If the view is still missing, the token is
     * removed and the update is dropped with a warning.
     */
    private fun applyStyleWithToken(
        page: Page,
        elementId: Int,
        token: UiFastPendingToken,
        propertyId: Int,
        work: (UniNativeBaseView) -> Unit
    ) {
        val view = page.nativeViewManager.getView(elementId)
        if (view != null) {
            try {
                if (!token.cancelled) {
                    work(view)
                }
            } finally {
                removePendingToken(page, elementId, propertyId, token)
            }
            return
        }
        removePendingToken(page, elementId, propertyId, token)
        UniLog.w("StyleTransferManager", "View not found: element=$elementId")
    }

    /**
     * This is the first attempt, run from the render queue. If the view is missing and the token
     * is still active, task is queued on the layout queue for one more try, and the token stays
     * registered so that a newer update can still cancel it. A cancelled token is simply removed.
     */
    private fun applyStyleWithTokenOrEnqueue(
        page: Page,
        elementId: Int,
        token: UiFastPendingToken,
        task: RenderTask,
        propertyId: Int,
        work: (UniNativeBaseView) -> Unit
    ) {
        val view = page.nativeViewManager.getView(elementId)
        if (view != null) {
            try {
                if (!token.cancelled) {
                    work(view)
                }
            } finally {
                removePendingToken(page, elementId, propertyId, token)
            }
            return
        }
        if (!token.cancelled) {
            page.enqueueLayoutTask(task)
            return
        }
        removePendingToken(page, elementId, propertyId, token)
    }

    /**
     * Builds two stages that share one token: a render-queue task and a layout-queue retry. The
     * token is registered here, on the calling thread, so it is live from the moment the task
     * exists.
     */
    private fun createRenderStyleTask(
        page: Page,
        elementId: Int,
        propertyId: Int,
        work: (UniNativeBaseView) -> Unit
    ): RenderTask {
        val token = registerPendingToken(page, elementId, propertyId)
        val applyTask = RenderTask {
            applyStyleWithToken(page, elementId, token, propertyId, work)
        }
        return RenderTask {
            applyStyleWithTokenOrEnqueue(page, elementId, token, applyTask, propertyId, work)
        }
    }

    /**
     * Each property is checked against its own token, so an entry superseded by a newer update is
     * skipped while the others are still applied. All tokens are removed in finally, even if
     * applyStyleToView throws.
     */
    private fun applyStylesIfActive(
        count: Int,
        propertyIds: IntArray,
        values: Array<Any?>,
        elementId: Int,
        page: Page,
        view: UniNativeBaseView,
        tokens: Array<UiFastPendingToken?>
    ) {
        try {
            for (i in 0 until count) {
                val token = tokens[i]
                if (token != null && !token.cancelled) {
                    applyStyleToView(view, propertyIds[i], values[i], elementId)
                }
            }
        } finally {
            cancelPendingTokens(page, elementId, propertyIds, tokens, count)
        }
    }

    /**
     * This is the layout-queue retry for a batch. If the view is still missing, all tokens are
     * removed and the batch is dropped with a warning.
     */
    private fun applyStylesWithTokens(
        page: Page,
        elementId: Int,
        tokens: Array<UiFastPendingToken?>,
        propertyIds: IntArray,
        count: Int,
        values: Array<Any?>
    ) {
        val view = page.nativeViewManager.getView(elementId)
        if (view != null) {
            applyStylesIfActive(count, propertyIds, values, elementId, page, view, tokens)
            return
        }
        cancelPendingTokens(page, elementId, propertyIds, tokens, count)
        UniLog.w("StyleTransferManager", "View not found: element=$elementId")
    }

    /**
     * When the view is missing, one active token is enough to queue the retry. For example, with
     * tokens for 85 and 86 where 86 was cancelled by a newer update, the retry is queued, and it
     * later applies only 85. Only when every token is cancelled are they removed without a retry.
     */
    private fun applyStylesWithTokensOrEnqueue(
        page: Page,
        elementId: Int,
        tokens: Array<UiFastPendingToken?>,
        task: RenderTask,
        propertyIds: IntArray,
        count: Int,
        values: Array<Any?>
    ) {
        val view = page.nativeViewManager.getView(elementId)
        if (view != null) {
            applyStylesIfActive(count, propertyIds, values, elementId, page, view, tokens)
            return
        }
        for (t in tokens) {
            if (t != null && !t.cancelled) {
                page.enqueueLayoutTask(task)
                return
            }
        }
        cancelPendingTokens(page, elementId, propertyIds, tokens, count)
    }

    private fun createRenderStylesTask(
        page: Page,
        elementId: Int,
        propertyIds: IntArray,
        count: Int,
        values: Array<Any?>
    ): RenderTask {
        // 每个属性注册独立 token，新的同属性更新会取消旧 token
        val tokens = arrayOfNulls<UiFastPendingToken>(count)
        // Registering a token cancels the earlier one for the same element property, so even a
        // different batch loses that property to this newer one.
        for (i in 0 until count) {
            tokens[i] = registerPendingToken(page, elementId, propertyIds[i])
        }
        // The tokens, propertyIds and values arrays are shared by both stages, so the retry sees
        // any cancellation that happened in between.
        val applyTask = RenderTask {
            applyStylesWithTokens(page, elementId, tokens, propertyIds, count, values)
        }
        return RenderTask {
            applyStylesWithTokensOrEnqueue(page, elementId, tokens, applyTask, propertyIds, count, values)
        }
    }

    /**
     * 应用单个样式到视图
     * @return 是否成功
     */
    private fun applyStyleToView(
        view: UniNativeBaseView,
        key: Int,
        value: Any?,
        elementId: Int
    ): Boolean {
        // Null is accepted only for key 66. Any other null is refused with a warning and counted
        // as a failure by applyStylesToView.
        try {
            // 属性 66 允许空值
            if (value == null && key != 66) {
                UniLog.w("StyleTransferManager", "Null value for style: key=$key, element=$elementId")
                return false
            }
            
            // An exception from setStyleAny is caught below and turned into false, so one bad
            // property does not stop the loop in applyStylesToView.
            view.setStyleAny(key, value)
            return true
            
        } catch (e: Exception) {
            UniLog.e("StyleTransferManager", "Failed to set style: key=$key, element=$elementId, error=${e.message}")
            return false
        }
    }

}
