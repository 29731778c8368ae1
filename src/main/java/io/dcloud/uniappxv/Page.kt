package io.dcloud.uniappxv

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.bridge.ElementEngine
import io.dcloud.uniappxv.bridge.StyleTransferManager
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.FullscreenError
import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniHoverClassElementImpl
import io.dcloud.uniappxv.runtime.UniImageElement
import io.dcloud.uniappxv.runtime.UniImageElementImpl
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewDirectionType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniScrollViewElement
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.runtime.UniStickyHeaderElement
import io.dcloud.uniappxv.runtime.UniStickyHeaderElementImpl
import io.dcloud.uniappxv.runtime.UniStickySectionElement
import io.dcloud.uniappxv.runtime.UniStickySectionElementImpl
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniPageEvent
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Both names refer to this same class.
 */
typealias ActivityHolder = Page
typealias UniPageImpl = Page

/**
 * A page of an app: its url and style, its root view (PageLayout), the activity that hosts it, its
 * dialog pages, and its page events (onShow, onReady, onHide, onClose).
 */
open class Page(
    @JvmField val app: AppInstance,
    @JvmField val pageId: Int,
    val pageUrl: String?,
    /** 2 for a dialog page. */
    val type: Int,
    val parentPage: UniPage?,
    /** The page's style from pages.json: navigationStyle, navigationBarTitleText, ... */
    val pageStyleMap: Map<String, Any?>
) : UniPage, JSAble {
    /** The script page object's handle, 0 for none. */
    override var nativeHandle: Long = 0L

    var pageActivity: UniPageActivity? = null
        private set

    /**
     * This is kept as a Lazy so destroyPage can test isInitialized without building the layout.
     */
    private val contentViewLazy = lazy {
        // The layout starts with no inset margins; applyShellLayout sets the real insets once the
        // window is known.
        PageLayout(HostEngine.application, this, PageMode.DOM).also { layoutShell(it, 0, 0) }
    }
    val contentView: PageLayout by contentViewLazy

    /** The transition type the page was opened with. */
    var openTransition = 0
    /** The length of its transitions, 0, 50, 150 or 300 ms. */
    var transitionDurationMs = 300

    /** How the system shows its navigation: 2 gesture indicator, 3 none, 4 buttons, 5/6 buttons on the left/right. */
    var navMode = 0
    var safeAreaInsets: UniSafeAreaInsets? = null

    /** The page's fonts by family name. */
    val fontsMap: Lazy<MutableMap<String, Typeface>> = lazy { ConcurrentHashMap<String, Typeface>() }

    /** The view of the page body, null for a shell page. */
    val pageBody: View?
        get() = contentView.bodyViewOrNull

    val translucentNavBar: Boolean
        get() = ValueHelper.toBoolean(pageStyleMap["androidThreeButtonNavigationTranslucent"])
    /** The same as translucentNavBar. */
    val navigationTranslucent: Boolean
        get() = translucentNavBar
    val hideBottomNavIndicator: Boolean
        get() = ValueHelper.toBoolean(pageStyleMap["hideBottomNavigationIndicator"])
    private val hideStatusBar: Boolean
        get() = ValueHelper.toBoolean(pageStyleMap["hideStatusBar"])

    /** Set by the first onShow, after which dialog routes run at once. */
    var pageReady = false
        private set
    private var shown = false
    private var closed = false

    private val dialogPages = ArrayList<DialogPage>()
    private val pendingDialogRoutes = ArrayList<PendingDialogRoute>()

    private class PendingDialogRoute(val dialog: DialogPage, val run: (cb: () -> Unit) -> Unit, val release: () -> Unit)

    fun attachActivity(activity: UniPageActivity?) {
        pageActivity = activity
    }

    // element layer
    /** The page's elements by node id; node 0 is the body. */
    @JvmField
    val elementManager: Lazy<ElementManager> = lazy {
        // Body node 0 is added and registered on first use of the manager. Its native view is the
        // body node host.
        ElementManager().also { manager ->
            manager.addElement(BodyElement().also { it.bind(this, 0, ElementEngine.bodyNode(this)); it.setNativeView(bodyNodeHost) })
            nativeViewManager.registerView(0, bodyNodeHost)
        }
    }
    /** The native views of the page's elements by node id. */
    @JvmField
    val nativeViewManager = NativeViewRegistry(this)
    val textStyleStore = TextStyleStore(this)
    @JvmField
    val layoutManager: Lazy<ElementStyleStore> = lazy { ElementStyleStore() }
    /** The element shown fullscreen, if any. */
    var fullscreenElement: ElementBase? = null

    /** Puts the fullscreen element back; with none, fail and complete get 106602. */
    override fun exitFullscreen(options: ExitFullscreenOptions) {
        val element = fullscreenElement
        if (element == null) {
            // The message lookup assumes FullscreenController has an entry for 106602.
            val error = FullscreenError(106602, FullscreenController().errorMessages[106602]!!)
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }
        element.fullscreen.exitFullscreen(options, element)
    }

    /**
     * Ids start at 1 because node 0 is the body.
     */
    private val nodeIds = AtomicInteger(1)
    private val renderTaskManager = RenderTaskManager()
    /**
     * Enqueues made between turns share one pass. The flag is cleared before execute, so a task
     * added during the pass schedules another pass.
     */
    private val renderScheduled = AtomicBoolean(false)
    private val pageTasks = SerialTaskRunner { task -> ThreadManager.runOnUI { task.run() } }

    fun findNativeView(id: Int): UniNativeBaseView? = nativeViewManager.getView(id)

    fun getTextLayoutById(id: Int): UniTextLayout? = layoutManager.value.textLayouts[id]

    /** Runs on the UI thread after the page work queued before it; at once when that is done. */
    fun runOnPage(block: () -> Unit) {
        // Tasks run in the order they were added.
        pageTasks.pending.add(RenderTask(block))
        pageTasks.schedule()
    }

    /** Runs on the UI thread's next turn. */
    fun runNextTick(block: () -> Unit) {
        ThreadManager.runOnUIDelayed(block, 0)
    }

    fun enqueueRenderTaskInstance(task: RenderTask) {
        renderTaskManager.uiOnlyRenderTasks.add(task)
        scheduleRenderTasks()
    }

    fun enqueueAnimationTaskInstance(task: RenderTask) {
        renderTaskManager.animationRenderTasks.add(task)
        scheduleRenderTasks()
    }

    fun enqueueHoverTaskInstance(task: RenderTask) {
        renderTaskManager.bindDataTasks.add(task)
        scheduleRenderTasks()
    }

    fun enqueueLayoutTask(task: RenderTask) {
        renderTaskManager.renderNativeLayoutTasks.add(task)
        scheduleRenderTasks()
    }

    /** One pass over the render queues on the UI thread's next turn. */
    private fun scheduleRenderTasks() {
        if (!renderScheduled.compareAndSet(false, true)) return
        ThreadManager.runOnUIDelayed({
            renderScheduled.set(false)
            renderTaskManager.execute()
        }, 0)
    }

    /** While an element is fullscreen the page's dialogs are hidden. */
    fun updateDialogVisibility(hidden: Boolean) {
        dialogPages.forEach { it.contentView.visibility = if (hidden) View.INVISIBLE else View.VISIBLE }
    }

    /**
     * Elements without a native view, such as comments and sticky-sections, get a node but no
     * entry in nativeViewManager.
     */
    private fun <T : StyledElement> addElement(element: T, id: Int, view: NativeViewBase?, tag: String): T {
        element.bind(this, id, ElementEngine.createNode(this, id, tag))
        if (view != null) {
            element.setNativeView(view)
            nativeViewManager.registerView(id, view)
        }
        elementManager.value.addElement(element)
        return element
    }

    /** A `<view>` element with its native view, not yet in the tree. */
    override fun createViewElement(flatten: Boolean): UniViewElement {
        // The id is taken once, so the element, its node and its native view all share it.
        val id = nodeIds.getAndIncrement()
        return addElement(UniViewElementImpl(), id, createNativeView(id, flatten), "view")
    }

    override fun createComment(text: String): UniCommentElement =
        addElement(TextCommentElement(text), nodeIds.getAndIncrement(), null, "#comment")

    override fun getNodeById(id: Int): UniElement? = elementManager.value.findElement(id)

    // image
    /** Whether an image drops its picture as soon as its src changes, not when the new one shows. */
    var clearOnSrcChange = false

    /** An `<image>` element with its native view, not yet in the tree. */
    override fun createImageElement(flatten: Boolean): UniImageElement {
        val id = nodeIds.getAndIncrement()
        return addElement(UniImageElementImpl(), id, createNativeImageNode(id, flatten), "image")
    }

    /** An `<image>` native view without an element, for a page made of native views. */
    override fun createNativeImageView(flatten: Boolean): UniNativeImageView =
        createNativeImageNode(nodeIds.getAndIncrement(), flatten)

    private fun createNativeImageNode(id: Int, flatten: Boolean): NativeImageNode =
        NativeImageNode(id, this).also {
            it.flatten = flatten
            // Before an activity is attached, the view is built with the application context.
            it.createNativeView(pageActivity ?: HostEngine.application)
        }


    // scroll-view
    /** A `<scroll-view>` element with its (vertical) native view, not yet in the tree. */
    override fun createScrollViewElement(): UniScrollViewElement {
        val id = nodeIds.getAndIncrement()
        return addElement(UniScrollViewElementImpl(), id, createNativeScrollNode(id, UniNativeScrollViewOptions(UniNativeScrollViewDirectionType.VERTICAL, false)), "scroll-view")
    }

    /** A scroll-view's native view without an element, for a page made of native views. */
    override fun createNativeScrollView(options: UniNativeScrollViewOptions): UniNativeScrollView =
        createNativeScrollNode(nodeIds.getAndIncrement(), options)

    private fun createNativeScrollNode(id: Int, options: UniNativeScrollViewOptions): UniNativeScrollViewImpl =
        UniNativeScrollViewImpl(id, this).also {
            it.flatten = options.flatten
            it.direction(options.direction)
            it.createNativeView(pageActivity ?: HostEngine.application)
        }

    /** A `<sticky-section>`: a virtual node, whose children's native views go into its parent's. */
    override fun createStickySectionElement(): UniStickySectionElement =
        addElement(UniStickySectionElementImpl(), nodeIds.getAndIncrement(), null, "sticky-section")

    /** A `<sticky-header>` element with its native view, not yet in the tree. */
    override fun createStickyHeaderElement(): UniStickyHeaderElement {
        val id = nodeIds.getAndIncrement()
        val view = UniNativeStickyHeaderImpl(id, this).also { it.createNativeView(pageActivity ?: HostEngine.application) }
        return addElement(UniStickyHeaderElementImpl(), id, view, "sticky-header")
    }

    // web-view
    override fun getElementById(id: String): UniElement? {
        // This is a depth-first search in document order, so the first element with a matching id
        // wins. Every child is assumed to be a StyledElement.
        fun find(element: StyledElement): StyledElement? =
            if (element.id == id) element else element.children.firstNotNullOfOrNull { find(it as StyledElement) }
        return elementManager.value.findElement(0)?.let { find(it) }
    }

    // element touches
    private val touchHandler by lazy { Handler(Looper.getMainLooper()) }
    private val lastMoveTouches = ArrayList<UniTouch>()
    private val tempTouches = ArrayList<UniTouch>()
    private val tempChangedTouches = ArrayList<UniTouch>()
    /** The touched element and its ancestors, for the gesture under way. */
    private var touchPath: List<StyledElement> = emptyList()
    private var downEvent: MotionEvent? = null
    private var tapPossible = false
    private val longPressRunnable = Runnable {
        tapPossible = false
        downEvent?.let { sendElementEvent(buildTouchEvent("longpress", it)) }
    }

    /**
     * Turns the gesture into touch events on the element that the first finger hit and its
     * ancestors: touchstart, touchmove, touchend, touchcancel; click when it lifts within the touch
     * slop before the long-press timeout, longpress when it stays down that long. Elements on the
     * path with hover-class show their hover styles, up to one that stops hover propagation. While
     * a dialog page shows over the page, the topmost one takes the touches instead.
     */
    fun dispatchTouchEvent(ev: MotionEvent) {
        // The last shown dialog is the topmost one, and it takes the whole gesture.
        dialogPages.lastOrNull { it.contentView.isShown }?.let { return it.dispatchTouchEvent(ev) }
        val type = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "touchstart"
            MotionEvent.ACTION_MOVE -> "touchmove"
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "touchend"
            MotionEvent.ACTION_CANCEL -> "touchcancel"
            else -> return
        }
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The path runs from the hit element up to the root. It is rebuilt only on the first
            // finger's down.
            touchPath = generateSequence(hitTest(ev)) { it.parentElement as? StyledElement }.toList()
            downEvent?.recycle()
            // A copy is kept because the system may reuse ev after dispatch. The previous copy is
            // recycled first.
            downEvent = MotionEvent.obtain(ev)
            tapPossible = true
            touchHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
        }
        // When no element was hit, the gesture sends nothing.
        if (touchPath.isEmpty()) return
        // A non-empty path implies that a down stored downEvent.
        val down = downEvent!!
        val slop = ViewConfiguration.get(contentView.context).scaledTouchSlop
        // The check uses raw screen coordinates, so the check does not depend on the touched
        // view's position. With a slop of 24 px, a move of 30 px on either axis rules out both the
        // click and the long-press. A second finger or a cancel also rules them out.
        if (type == "touchmove" && (abs(ev.rawX - down.rawX) > slop || abs(ev.rawY - down.rawY) > slop) ||
            ev.pointerCount > 1 || ev.actionMasked == MotionEvent.ACTION_CANCEL
        ) {
            tapPossible = false
            touchHandler.removeCallbacks(longPressRunnable)
        }
        sendElementEvent(buildTouchEvent(type, ev))
        for (element in touchPath) {
            // Hover runs from the target upward and stops after the first element that stops hover
            // propagation.
            if (element !is UniHoverClassElementImpl) continue
            element.handleMotionEvent(type, ev)
            if (element.stopPropagation) break
        }
        // A POINTER_UP ends no gesture; only the last finger's up or a cancel does. The click
        // follows touchend.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchHandler.removeCallbacks(longPressRunnable)
            if (tapPossible) sendElementEvent(buildTouchEvent("click", ev))
            touchPath = emptyList()
        }
    }

    private fun buildTouchEvent(type: String, ev: MotionEvent): UniTouchEvent {
        // The body's window position and the window's screen position let the touch builder
        // convert between screen, window and page coordinates.
        val body = IntArray(2).also { contentView.bodyView.getLocationInWindow(it) }
        val window = IntArray(2).also { contentView.bodyView.rootView.getLocationOnScreen(it) }
        return TouchEventBuilder.buildTouchEvent(
            type, ev, lastMoveTouches, tempTouches, tempChangedTouches,
            window[0], window[1], body[0].toFloat(), body[1].toFloat(), 0f, 0f
        )
    }

    /** The element under the first finger, by the frames of the page's layout. */
    private fun hitTest(ev: MotionEvent): StyledElement? {
        val body = IntArray(2).also { contentView.bodyView.getLocationInWindow(it) }
        // The coordinates are made relative to the body and then converted to dips before the
        // layout is hit-tested.
        return ElementEngine.hitTest(this, ValueHelper.value2dip(ev.x - body[0]), ValueHelper.value2dip(ev.y - body[1])) as? StyledElement
    }

    /** Bubbling events go to the target and its ancestors, the others to the target only. */
    private fun sendElementEvent(event: UniEvent) {
        val bubbles = BridgeEventType.isBubblingElementEvent(BridgeEventType.fromName(event.type))
        // A non-bubbling event goes to the target only, the first element of the path.
        for (element in if (bubbles) touchPath else touchPath.take(1)) {
            element.dispatchEvent(event)
            CEventManager.notifyElementEvent(this, element.nodeId, event)
            // Once the event's propagation is stopped, no further ancestor receives it.
            if (event.propagationStopped) break
        }
    }

    /** onShow, and onReady the first time; shown again after the page was hidden. */
    fun dispatchShowEvent() {
        // Repeated shows are ignored, and a closed page is never shown again.
        if (shown || closed) return
        shown = true
        contentView.shouldShowOnAttach = true
        sendPageEvent(UniPageEvent("onShow"))
        if (!pageReady) {
            pageReady = true
            sendPageEvent(UniPageEvent("onReady"))
            // The list is copied and cleared before running. A route may call removeDialogPage,
            // which edits the list, and pageReady is already true, so new routes run at once
            // rather than queue.
            val routes = ArrayList(pendingDialogRoutes)
            pendingDialogRoutes.clear()
            // Each route is given its own release as its completion callback.
            routes.forEach { it.run(it.release) }
        }
    }

    fun dispatchHideEvent() {
        if (!shown || closed) return
        shown = false
        sendPageEvent(UniPageEvent("onHide"))
    }

    /** onClose, once; a closed page shows no more. */
    fun dispatchCloseEvent() {
        if (closed) return
        closed = true
        sendPageEvent(UniPageEvent("onClose"))
    }

    /** Whether the page is closing or closed. */
    val isClosed: Boolean
        get() = closed

    private fun sendPageEvent(event: UniPageEvent) {
        // Native listeners are told only when one is registered; the hosting activity is always
        // told.
        if (CEventManager.hasPageEventListener(app.runtimeId, pageId, event.type)) {
            CEventManager.notifyPageEvent(this, event)
        }
        dispatchPageEvent(event)
    }

    /** Tells the hosting activity that the page shows or is ready. */
    fun dispatchPageEvent(e: UniPageEvent) {
        val activity = pageActivity ?: return
        when (e.type) {
            "onShow" -> activity.onPageShow(this)
            "onReady" -> activity.onPageReady(this)
        }
    }

    /** Closes the page through the app's page stack; options may hold animationType and animationDuration. */
    fun close(options: Any?) {
        @Suppress("UNCHECKED_CAST")
        app.pageManager.popPage(this, options as? Map<String, Any?>, null)
    }

    /** After onClose (PageStack.removePage sends it first): drops the dialogs and the views. */
    fun destroyPage() {
        StyleTransferManager.clearUiFastPendingTokens(app.runtimeId, pageId)
        ElementEngine.removePage(app.runtimeId, pageId)
        // Routes that never ran are released, so whoever waits on them is not left hanging.
        pendingDialogRoutes.forEach { it.release() }
        pendingDialogRoutes.clear()
        dialogPages.clear()
        // The layout is not built just to remove it.
        if (contentViewLazy.isInitialized()) (contentView.parent as? ViewGroup)?.removeView(contentView)
        pageActivity = null
    }

    /** Runs a dialog's show or close route now if the page is ready, else once it is. */
    fun enqueuePendingDialogRoute(dialog: DialogPage, show: Boolean, run: (cb: () -> Unit) -> Unit, release: () -> Unit) {
        // A dialog joins the list when it is shown, even before the page is ready. contains keeps
        // the list free of duplicates.
        if (show && !dialogPages.contains(dialog)) dialogPages.add(dialog)
        if (pageReady) {
            run(release)
        } else {
            pendingDialogRoutes.add(PendingDialogRoute(dialog, run, release))
        }
    }

    /** Forgets a dialog of this page; its routes that still wait are released unrun. */
    fun removeDialogPage(dialog: DialogPage) {
        dialogPages.remove(dialog)
        val dropped = pendingDialogRoutes.filter { it.dialog === dialog }
        pendingDialogRoutes.removeAll(dropped)
        dropped.forEach { it.release() }
    }

    fun updateNavigationMode(activity: UniPageActivity, mode: Int) {
        activity.hideStatusBar(hideStatusBar)
        activity.hideBottomNavigationIndicator(hideBottomNavIndicator)
    }

    fun updateSafeAreaInsets(activity: UniPageActivity, mode: Int) {
        // When the helper finds no insets, the last known insets stay.
        WindowInsetsHelper.getSafeAreaInsets(activity, pageStyleMap)?.let { safeAreaInsets = it }
    }

    /**
     * Lays the page out inside its window, which reaches behind the system bars: the navigation
     * bar below the status bar and the body below it, above the system navigation unless that is
     * translucent or hidden.
     */
    fun applyShellLayout(activity: UniPageActivity, translucentNavBar: Boolean) {
        updateSafeAreaInsets(activity, navMode)
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
        // With insets of top 80 and bottom 48, the bar's top margin is 80 and the body's bottom
        // margin is 48. A hidden status bar makes the top 0.
        val top = if (hideStatusBar) 0 else insets?.top ?: 0
        // Navigation that is translucent, or navMode 3 (none), gives the body the full height down
        // to the window bottom.
        val bottom = if (translucentNavBar || navMode == 3) 0 else insets?.bottom ?: 0
        layoutShell(contentView, top, bottom)
    }

    private fun layoutShell(layout: PageLayout, top: Int, bottom: Int) {
        // A tab-bar shell has no DOM body, so there is nothing to lay out.
        if (!layout.hasDomBody) return
        val barId = layout.navigationBarId
        val body = layout.bodyView
        barId?.let { id ->
            val bar = layout.findViewById<View>(id)
            bar.layoutParams = (bar.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                topMargin = top
            }
        }
        // MATCH_CONSTRAINT lets the body stretch from below the bar, or from the top when there is
        // no bar, down to the bottom margin.
        body.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).apply {
            if (barId != null) topToBottom = barId else topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = bottom
        }
    }

    // text
    override fun getAppId(): Int = app.runtimeId

    /** A `<text>` element with its native view and its text layout, not yet in the tree. */
    override fun createTextElement(flatten: Boolean): UniTextElement {
        val id = nodeIds.getAndIncrement()
        val element = addElement(UniTextElementImpl(), id, createNativeTextView(id, flatten), "text")
        createTextLayout(id)
        return element
    }

    /**
     * The text layout of node nodeId, made on the first call; the styles, text and max-lines sent
     * for the node before then are applied to it.
     */
    override fun createTextLayout(nodeId: Int): UniTextLayout {
        val store = layoutManager.value
        // Later calls return the same layout, and pending values are replayed only once.
        store.textLayouts[nodeId]?.let { return it }
        val layout = TextLayoutHolder(this, nodeId)
        store.textLayouts[nodeId] = layout
        // Pending styles are applied before text and max-lines.
        StyleTransferManager.replayPendingTextStyles(this, layout)
        store.pendingTextValues.remove(nodeId)?.let { layout.setText(it.value, it.needSync) }
        store.pendingMaxLines.remove(nodeId)?.let { layout.setMaxLines(it.value, it.needSync) }
        return layout
    }

    /** Makes the native view of a `<text>` with node id `id`, drawn into its parent's view when flatten. */
    fun createNativeTextView(id: Int, flatten: Boolean): NativeViewBase =
        TextNodeView(id, this).also {
            it.flatten = flatten
            it.createNativeView(pageActivity ?: HostEngine.application)
        }

    // node layer
    /** The native view of the page body (node 0); it also moves fixed elements in and out of it. */
    internal val bodyNodeHost: BodyNodeHost by lazy { BodyNodeHost(this) }
    val fixedViewManager: Lazy<FixedViewManager> = lazy { bodyNodeHost }

    /** Makes the native view of a `<view>` with node id `id`, drawn into its parent's view when flatten. */
    fun createNativeView(id: Int, flatten: Boolean): NativeViewBase =
        UniNativeViewImpl(id, this).also {
            it.flatten = flatten
            it.createNativeView(pageActivity ?: HostEngine.application)
        }

    // template runtime
    override fun createTextNode(): Any = io.dcloud.uniappxv.vue.vapor.UniText()

    /** A `<view>` native view without an element, for a page made of native views. */
    override fun createNativeView(flatten: Boolean): UniNativeBaseView =
        nodeIds.getAndIncrement().let { id -> createNativeView(id, flatten).also { nativeViewManager.registerView(id, it) } }

    /** A `<text>` native view without an element, with its text layout. */
    override fun createNativeTextView(flatten: Boolean): UniNativeBaseView =
        nodeIds.getAndIncrement().let { id ->
            createNativeTextView(id, flatten).also { nativeViewManager.registerView(id, it); createTextLayout(id) }
        }

    // rich text
    /** A `<rich-text>` element with its native view, not yet in the tree. */
    override fun createRichTextNativeElement(): UniElement {
        val id = nodeIds.getAndIncrement()
        return addElement(ElementBase(), id, createRichTextNativeView(id), "rich-text")
    }

    /** The native view of a `<rich-text>` under a new node id. */
    override fun createNativeRichTextNativeView(): UniNativeBaseView =
        nodeIds.getAndIncrement().let { id -> createRichTextNativeView(id).also { nativeViewManager.registerView(id, it) } }

    private fun createRichTextNativeView(id: Int): RichTextNativeViewImpl =
        RichTextNativeViewImpl(id, this).also { it.createNativeView(pageActivity ?: HostEngine.application) }

    // form
    /**
     * A script-made element (an input, a textarea) joins the page under a new node id, with a
     * native view that shows the Android view it binds; not yet in the tree.
     */
    fun <T : UniNativeViewElementImpl> addNativeViewElement(element: T, tag: String): T {
        val id = nodeIds.getAndIncrement()
        return addElement(element, id, NativeAndroidViewImpl(id, this), tag)
    }
}
