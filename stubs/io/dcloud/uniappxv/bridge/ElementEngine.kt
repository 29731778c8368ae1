// Stand-in for the native engine's element core: per page, a node per element (id, tag, parent,
// children, its styles by CSS name), and a plain layout that gives each node its frame (left, top,
// width, height in CSS px, relative to its parent): block, flex row and column, width and height in
// px and %, padding, margin, border widths, justify-content and align-items center, position
// absolute and fixed with top and left. It sends the nodes' styles and hover styles to
// StyleTransferManager through the shared buffer (it is the
// native side of StyleTransferManager's bind and unbind), attributes through
// ElementAttributeManager, hands the native views their frames, and finds the element under a touch.
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.HitCandidate
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.LayoutSize
import io.dcloud.uniappxv.NativeViewBase
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniLayoutConstraintSize
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.utils.ValueHelper
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/** The engine's pages and the buffers that threads share with StyleTransferManager. */
object ElementEngine {
    private val pages = ConcurrentHashMap<Long, PageNodes>()
    private val buffers = ConcurrentHashMap<Long, ByteBuffer>()
    private val ptrs = AtomicLong(1)
    /** Nodes by the handle that their elements keep (nativePtr). */
    internal val nodesByPtr = ConcurrentHashMap<Long, EngineNode>()

    internal fun nextPtr() = ptrs.getAndIncrement()

    fun node(ptr: Long): EngineNode? = nodesByPtr[ptr]

    private fun key(appId: Int, pageId: Int) = (appId.toLong() shl 32) or (pageId.toLong() and 0xFFFFFFFFL)

    fun page(appId: Int, pageId: Int): PageNodes = pages.getOrPut(key(appId, pageId)) { PageNodes(appId, pageId) }

    fun removePage(appId: Int, pageId: Int) {
        pages.remove(key(appId, pageId))?.nodes?.values?.forEach { nodesByPtr.remove(it.ptr) }
    }

    /** StyleTransferManager.bindSharedBufferNative: this thread's pushes go into buffer. */
    fun bindSharedBuffer(threadId: Long, buffer: ByteBuffer) {
        buffers[threadId] = buffer
    }

    fun unbindSharedBuffer(threadId: Long) {
        buffers.remove(threadId)
    }

    /** The buffer this thread shares with StyleTransferManager, bound on first use. */
    fun sharedBuffer(): ByteBuffer {
        val threadId = Thread.currentThread().id
        if (!buffers.containsKey(threadId)) StyleTransferManager.initBuffer()
        return buffers[threadId]!!
    }

    // The calls of the page's element API: each changes the node of an element (its nativePtr),
    // then the page is updated.

    /** A new node for an element of the page; its handle becomes the element's nativePtr. */
    fun createNode(page: Page, id: Int, tag: String): Long = page(page.app.runtimeId, page.pageId).create(id, tag).ptr

    /** The handle of the page body's node. */
    fun bodyNode(page: Page): Long = page(page.app.runtimeId, page.pageId).body.ptr

    fun insertBefore(page: Page, parentPtr: Long, childPtr: Long, refPtr: Long) {
        val parent = node(parentPtr) ?: return
        val child = node(childPtr) ?: return
        parent.pageNodes.insertBefore(parent, child, node(refPtr))
        update(page)
    }

    fun removeChild(page: Page, childPtr: Long) {
        val child = node(childPtr) ?: return
        child.pageNodes.remove(child)
        update(page)
    }

    fun destroyNode(ptr: Long) {
        node(ptr)?.let { it.pageNodes.destroy(it) }
    }

    /** An inline style by CSS name, a shorthand too; null removes it. */
    fun setStyle(page: Page, ptr: Long, name: String, value: Any?) {
        node(ptr)?.setStyle(name, value?.toString())
        update(page)
    }

    /** A style by style property id, as elements apply them; one the engine does not know is left out. */
    fun applyStyle(page: Page, ptr: Long, id: Int, value: Any?) {
        CssProperties.byId(id)?.let { setStyle(page, ptr, it.name, value) }
    }

    /** A node's style by style property id, as CSS text; null when it has none. */
    fun styleString(ptr: Long, id: Int): String? = CssProperties.byId(id)?.let { node(ptr)?.styles?.get(it.name) }

    /**
     * An attribute goes to the element through ElementAttributeManager, typed as it is; null removes
     * it. A hover-class also sends the element the styles of that class.
     */
    fun setAttribute(page: Page, ptr: Long, key: String, value: Any?) {
        val node = node(ptr) ?: return
        val appId = page.app.runtimeId
        when (value) {
            null -> ElementAttributeManager.removeElementStringAttribute(appId, page.pageId, node.id, key)
            is Boolean -> ElementAttributeManager.updateElementBooleanAttribute(appId, page.pageId, node.id, key, value)
            is Float, is Double -> ElementAttributeManager.updateElementFloatAttribute(appId, page.pageId, node.id, key, (value as Number).toFloat())
            is Number -> ElementAttributeManager.updateElementIntAttribute(appId, page.pageId, node.id, key, value.toInt())
            else -> ElementAttributeManager.updateElementStringAttribute(appId, page.pageId, node.id, key, value.toString())
        }
        if (key == "hover-class") {
            node.hoverClass = value as? String
            pushHoverStyles(node)
        }
        if (node.tag == "text") update(page)
    }

    /**
     * After the page's elements changed, on the UI thread's next turn: their changed styles go to
     * StyleTransferManager, then the layout of the body's size gives each element's native view
     * its frame. Changes made until then go along. The page is laid out again when its body
     * changes size.
     */
    fun update(page: Page) {
        val nodes = page(page.app.runtimeId, page.pageId)
        if (nodes.bodyWatched.compareAndSet(false, true)) {
            page.contentView.bodyView.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
                if (r - l != oldR - oldL || b - t != oldB - oldT) page.runNextTick { layout(page, nodes) }
            }
        }
        if (!nodes.updateScheduled.compareAndSet(false, true)) return
        page.runNextTick {
            nodes.updateScheduled.set(false)
            pushStyles(nodes)
            layout(page, nodes)
        }
    }

    /** Lays the page out again, e.g. when its body changed size. */
    fun layout(page: Page, nodes: PageNodes = page(page.app.runtimeId, page.pageId)) {
        val body = page.contentView.bodyView
        nodes.layout(ValueHelper.value2dip(body.width), ValueHelper.value2dip(body.height))
        for (node in nodes.nodes.values) {
            if (node === nodes.body) continue
            val px = { v: Float -> ValueHelper.value2px(v).roundToInt() }
            // scroll-view: a node under a virtual node (no view of its own) sits in the view of the
            // virtual node's parent
            var left = node.left
            var top = node.top
            var parent = node.parent
            while (parent != null && (page.elementManager.value.findElement(parent.id) as? StyledElement)?.isVirtualNode == true) {
                left += parent.left
                top += parent.top
                parent = parent.parent
            }
            (page.findNativeView(node.id) as? NativeViewBase)?.layout(LayoutSize(px(left), px(top), px(node.width), px(node.height)))
            // scroll-view: its content reaches to the far edges of its children
            (page.findNativeView(node.id) as? UniNativeScrollViewImpl)?.scrollView?.let { container ->
                val flow = node.children.filter { it.shown() && it.styles["position"] != "absolute" }
                val right = flow.maxOfOrNull { it.left + it.width } ?: 0f
                val bottom = flow.maxOfOrNull { it.top + it.height } ?: 0f
                container.setScrollContentSize(LayoutSize(0, 0, px(right), px(bottom)))
            }
        }
    }

    /**
     * Sends each node's changed styles to StyleTransferManager.flushBuffer through the shared
     * buffer; a removed style goes as its initial value.
     */
    fun pushStyles(page: PageNodes) {
        for (node in page.nodes.values) {
            if (node.changed.isEmpty()) continue
            val writer = StyleBufferWriter(sharedBuffer())
            for (name in node.changed) {
                val property = CssProperties.byName(name) ?: continue
                (node.styles[name] ?: property.initial)?.let { writer.putCss(property, it) }
            }
            node.changed.clear()
            if (writer.count > 0) {
                StyleTransferManager.flushBuffer(page.appId, page.pageId, node.id, if (node.tag == "text") 1 else 0, 0, writer.count)
            }
        }
    }

    /**
     * Sends a node's hover styles, those of its hover-class in the page's class styles, to
     * StyleTransferManager.flushHoverBuffer; none for "none" or a class the page lacks.
     */
    fun pushHoverStyles(node: EngineNode) {
        val page = node.pageNodes
        val hoverClass = node.hoverClass
        val styles = hoverClass?.let { page.classStyles[it] }
        if (hoverClass == null || hoverClass == "none" || styles == null) {
            StyleTransferManager.flushHoverBuffer(page.appId, page.pageId, node.id, 0, 0)
            return
        }
        val writer = StyleBufferWriter(sharedBuffer())
        for ((name, value) in styles) {
            for ((longhand, part) in CssProperties.expand(name, value)) {
                CssProperties.byName(longhand)?.let { writer.putCss(it, part) }
            }
        }
        StyleTransferManager.flushHoverBuffer(page.appId, page.pageId, node.id, writer.count, 1)
    }

    /**
     * The element whose frame holds the point (CSS px from the body's origin): one in a fixed
     * subtree over the others, then the higher z-index path, then the later in tree order.
     */
    fun hitTest(page: Page, x: Float, y: Float): UniElement? {
        val candidates = ArrayList<HitCandidate>()
        var order = 0
        fun visit(node: EngineNode, left: Float, top: Float, fixed: Boolean, zPath: IntArray) {
            if (!node.shown()) return
            val l = left + node.left
            val t = top + node.top
            val inFixed = fixed || node.styles["position"] == "fixed"
            val path = zPath + ValueHelper.getInt(node.styles["z-index"])
            if (x >= l && x < l + node.width && y >= t && y < t + node.height) {
                page.elementManager.value.findElement(node.id)?.let { candidates.add(HitCandidate(it, order++, inFixed, path)) }
            }
            node.children.forEach { visit(it, l, t, inFixed, path) }
        }
        page(page.app.runtimeId, page.pageId).body.children.forEach { visit(it, 0f, 0f, false, IntArray(0)) }
        return candidates.maxWithOrNull(
            compareBy<HitCandidate> { it.inFixedSubtree }
                .then { a, b -> a.zIndexPath.asList().zip(b.zIndexPath.asList()).map { (p, q) -> p.compareTo(q) }.firstOrNull { it != 0 } ?: 0 }
                .thenBy { it.order }
        )?.element
    }

    /** Bridge.backupAndUpdateElementStyle: the node takes its hover styles, keeping its own. */
    fun backupAndUpdateStyle(node: EngineNode) {
        val styles = node.pageNodes.classStyles[node.hoverClass] ?: return
        node.hoverBackup = LinkedHashMap(node.styles)
        styles.forEach { (name, value) -> node.setStyle(name, value) }
        node.changed.clear()
    }

    /** Bridge.restoreElementStyle: the node's own styles again. */
    fun restoreStyle(node: EngineNode) {
        val backup = node.hoverBackup ?: return
        node.styles.clear()
        node.styles.putAll(backup)
        node.hoverBackup = null
    }
}

class EngineNode(val pageNodes: PageNodes, val id: Int, val tag: String, val ptr: Long) {
    var parent: EngineNode? = null
    val children = CopyOnWriteArrayList<EngineNode>()
    /** Longhand styles by CSS name, as CSS text. */
    val styles = LinkedHashMap<String, String>()
    /** The styles changed since they were last pushed. */
    val changed = LinkedHashSet<String>()
    /** The class whose styles it takes while pressed. */
    var hoverClass: String? = null
    /** Its own styles while it shows its hover styles. */
    var hoverBackup: Map<String, String>? = null
    var left = 0f
    var top = 0f
    var width = 0f
    var height = 0f

    fun setStyle(name: String, value: String?) {
        for ((longhand, part) in if (value == null) CssProperties.expand(name, "").map { it.first to null } else CssProperties.expand(name, value)) {
            if (part == null) styles.remove(longhand) else styles[longhand] = part
            changed.add(longhand)
        }
    }

    /** Where the parent's box starts on the page, to place fixed children. */
    val pageLeft: Float get() = left + (parent?.pageLeft ?: 0f)
    val pageTop: Float get() = top + (parent?.pageTop ?: 0f)
}

/** One page's nodes; node 0 is the page body. */
class PageNodes(val appId: Int, val pageId: Int) {
    val nodes = ConcurrentHashMap<Int, EngineNode>()
    /** The page's class styles by class name, as the page's style sheet gives them. */
    val classStyles = ConcurrentHashMap<String, Map<String, String>>()

    val body: EngineNode = create(0, "body")

    /** A new node for the element with this node id. */
    fun create(id: Int, tag: String): EngineNode =
        EngineNode(this, id, tag, ElementEngine.nextPtr()).also { nodes[id] = it; ElementEngine.nodesByPtr[it.ptr] = it }

    fun insertBefore(parent: EngineNode, child: EngineNode, ref: EngineNode?) {
        child.parent?.children?.remove(child)
        val at = ref?.let { parent.children.indexOf(it) } ?: -1
        if (at < 0) parent.children.add(child) else parent.children.add(at, child)
        child.parent = parent
    }

    fun remove(child: EngineNode) {
        child.parent?.children?.remove(child)
        child.parent = null
    }

    fun destroy(node: EngineNode) {
        remove(node)
        nodes.remove(node.id)
        ElementEngine.nodesByPtr.remove(node.ptr)
    }

    /** Whether an update of the page is already on its way. */
    internal val updateScheduled = AtomicBoolean(false)
    internal val bodyWatched = AtomicBoolean(false)

    /** Lays out the tree from the body, which is width x height CSS px. */
    fun layout(width: Float, height: Float) {
        body.left = 0f
        body.top = 0f
        body.width = width
        body.height = height
        layoutBox(body)
    }
}

private fun EngineNode.css(name: String) = styles[name]

private fun EngineNode.isOut() = css("position") == "absolute" || css("position") == "fixed"

/** display is flex unless set otherwise, its initial value (StyleWire). */
private fun EngineNode.isFlex() = (css("display") ?: "flex") == "flex"

/** Its flex-direction is row; with none, a display: flex that was set makes a row. */
private fun EngineNode.isRow() = isFlex() && css("flex-direction")?.startsWith("row") ?: (css("display") == "flex")

/** A length against base (NaN when the base is unknown); null for auto. */
private fun resolve(text: String?, base: Float): Float? {
    val (value, unit) = CssProperties.length(text) ?: return null
    return if (unit == 4) (if (base.isNaN()) null else value * base / 100f) else value
}

private fun EngineNode.border(side: String) = CssProperties.length(css("border-$side-width") ?: css("border-width"))?.first ?: 0f
private fun EngineNode.padding(side: String, base: Float) = resolve(css("padding-$side"), base) ?: 0f
private fun EngineNode.margin(side: String, base: Float) = resolve(css("margin-$side"), base) ?: 0f

private fun EngineNode.edgesH(base: Float) = border("left") + border("right") + padding("left", base) + padding("right", base)
private fun EngineNode.edgesV(base: Float) = border("top") + border("bottom") + padding("top", base) + padding("bottom", base)

internal fun EngineNode.shown() = css("display") != "none"

/** The width it takes when nothing gives it one: its flow children side by side or stacked. */
private fun EngineNode.contentWidth(): Float {
    val inner = children.filter { it.shown() && !it.isOut() }.map { c ->
        (resolve(c.css("width"), Float.NaN) ?: c.contentWidth()) + c.margin("left", Float.NaN) + c.margin("right", Float.NaN)
    }
    return edgesH(Float.NaN) + if (tag == "text") measureText(Float.NaN, Float.NaN).width else if (isRow()) inner.sum() else inner.maxOrNull() ?: 0f
}

/** A text's content size from its page's text layout, in css px; NaN for an unbound side; none before the layout is made. */
private fun EngineNode.measureText(width: Float, height: Float): UniLayoutSize {
    val mode = { v: Float -> if (v.isNaN()) UniNativeMeasureMode.Undefined else UniNativeMeasureMode.Exactly }
    val page = HostEngine.findAppById(pageNodes.appId)?.findPageById(pageNodes.pageId)
    return page?.getTextLayoutById(id)?.measure(UniLayoutConstraintSize(width, height, mode(width), mode(height))) ?: UniLayoutSize(0f, 0f)
}

/**
 * Places the children of a node whose width is set; its height is set too, or NaN for auto, which
 * the height of its content then gives. A flow child in a column stretches to the width, one in a
 * row to the height when that is known.
 */
private fun layoutBox(node: EngineNode) {
    val innerW = node.width - node.edgesH(node.width)
    val innerH = node.height - node.edgesV(node.width)
    val startX = node.border("left") + node.padding("left", node.width)
    val startY = node.border("top") + node.padding("top", node.width)
    val row = node.isRow()
    var x = startX
    var y = startY
    var bottom = startY
    for (c in node.children) {
        if (!c.shown()) {
            c.width = 0f
            c.height = 0f
            continue
        }
        if (c.isOut()) continue
        val ml = c.margin("left", innerW)
        val mt = c.margin("top", innerW)
        val mb = c.margin("bottom", innerW)
        if (row) {
            c.width = resolve(c.css("width"), innerW) ?: c.contentWidth()
            c.height = resolve(c.css("height"), innerH) ?: (innerH - mt - mb)
            c.left = x + ml
            c.top = startY + mt
            x = c.left + c.width + c.margin("right", innerW)
        } else {
            c.width = resolve(c.css("width"), innerW) ?: (innerW - ml - c.margin("right", innerW))
            c.height = resolve(c.css("height"), innerH) ?: Float.NaN
            c.left = startX + ml
            c.top = y + mt
        }
        layoutBox(c)
        if (!row) y = c.top + c.height + mb
        bottom = maxOf(bottom, c.top + c.height + mb)
    }
    if (node.tag == "text") node.measureText(innerW, innerH).let { if (node.height.isNaN()) node.height = it.height + node.edgesV(node.width) }
    if (node.height.isNaN()) node.height = bottom + node.padding("bottom", node.width) + node.border("bottom")
    val flow = node.children.filter { it.shown() && !it.isOut() }
    val fullH = node.height - node.edgesV(node.width)
    val free = if (row) innerW - (x - startX) else fullH - (y - startY)
    if (node.css("justify-content") == "center") flow.forEach { if (row) it.left += free / 2 else it.top += free / 2 }
    if (node.css("align-items") == "center") flow.forEach { if (row) it.top = startY + (fullH - it.height) / 2 else it.left = startX + (innerW - it.width) / 2 }
    for (c in node.children) {
        if (!c.shown() || !c.isOut()) continue
        val fixed = c.css("position") == "fixed"
        val body = node.pageNodes.body
        val baseW = if (fixed) body.width else node.width - node.border("left") - node.border("right")
        val baseH = if (fixed) body.height else node.height - node.border("top") - node.border("bottom")
        c.width = resolve(c.css("width"), baseW) ?: c.contentWidth()
        c.height = resolve(c.css("height"), baseH) ?: Float.NaN
        val l = (resolve(c.css("left"), baseW) ?: 0f) + c.margin("left", baseW)
        val t = (resolve(c.css("top"), baseH) ?: 0f) + c.margin("top", baseW)
        c.left = if (fixed) l - node.pageLeft else l + node.border("left")
        c.top = if (fixed) t - node.pageTop else t + node.border("top")
        layoutBox(c)
    }
}
