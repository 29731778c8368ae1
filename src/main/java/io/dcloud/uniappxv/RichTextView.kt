/*
 * Hosts a rich text engine view inside a FrameLayout and relays styling, layout and touch state to
 * it. The engine view comes wrapped in a RichTextViewWrapper from RichTextFactory, and applyState
 * replays every cached option onto a wrapper. That lets recreateView rebuild the wrapper when
 * width or horizontal padding changes, with the HTML reloaded later through updateRunnable.
 * Content height reported by the engine flows through onContentHeightChanged and
 * updateContentHeight into layoutContent. layoutContent sizes this view from requestedLayoutSize,
 * with the content height in place of the requested height, and registers with the nearest
 * ScrollContainer ancestor. dispatchTouchEvent, canScrollVertically and scrollTo share touchMoved
 * and scrollConsumed to decide whether the engine or the parent scrolls.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Most NativeViewElement and TransformableView2 overrides below only store and return what they
 * are given: z-index, fixed flag, transform, skew matrix and parent references.
 */
class RichTextView(context: Context) : FrameLayout(context), NativeViewElement,
  TransformableView2 {
  private var imageLoader: ImageLoaderProvider? = null
  private var onImageClickListener: ((String) -> Unit)? = null
  private var onLinkClickListener: ((String) -> Boolean)? = null
  /**
   * Only whether this is non-null is used: once set, applyState turns theme options on and
   * first-line indent off for each new wrapper. The config's contents are not read here.
   */
  private var richTextConfig: RichTextThemeConfig? = null
  private var darkThemeEnabled = false
  /**
   * These three are read only in applyState, so a change reaches the engine when a wrapper is next
   * set up, for example after recreateView.
   */
  var selectable = false
  var selectionBackgroundColor: Long? = null
  var selectionHandleColor: Long? = null
  /**
   * Distance in pixels a pointer must move from its down position before the gesture counts as a
   * drag.
   */
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
  private val visibleRect = Rect()
  private var touchDownX = 0f
  private var touchDownY = 0f
  /**
   * touchMoved is set once a drag passes touchSlop and is cleared on up or cancel; scrollConsumed
   * records that canScrollVertically claimed a scroll for the engine, so the next scrollTo is
   * skipped.
   */
  private var touchMoved = false
  private var scrollConsumed = false
  private var destroyed = false
  private var transformSpec: TransformSpec? = null
  private var skewMatrix: Matrix? = null
  private var parentViewHost: ParentNode? = null
  private var realParentView: ViewGroup? = null
  private var zIndex = 0
  private var fixed = false
  /**
   * Bounds handed in by setLayoutSize; layoutContent keeps its x, y and width but may replace its
   * height with the measured content height.
   */
  var requestedLayoutSize: LayoutSize? = null
  /**
   * Last bounds actually applied; getLayoutSize prefers this over requestedLayoutSize.
   */
  private var contentLayoutSize: LayoutSize? = null
  /**
   * contentHeightPx is meaningful only while hasContentHeight is true; setContent clears both
   * before loading new HTML.
   */
  private var contentHeightPx: Int = 0
  private var hasContentHeight: Boolean = false
  private var onContentLayoutHeightChangedListener: ((Int) -> Unit)? = null
  /**
   * setContent does not assign this field; recreateView reads it, and updateRunnable only reloads
   * HTML that still equals it.
   */
  @JvmField var content: String? = null
  /**
   * True after setContent loaded non-empty HTML into a wrapper; recreateView requires it and
   * clears it, and the deferred reload through setContent sets it again.
   */
  private var hasPendingContent: Boolean = false
  /**
   * True only while holder.setHtml runs, so height callbacks fired during the load are ignored;
   * setContent reads the height itself afterwards.
   */
  private var loadingContent = false
  /**
   * pendingHtml holds HTML captured by recreateView until updateRunnable runs; updateScheduled
   * keeps at most one updateRunnable posted, and refreshScheduled does the same for
   * refreshParentRef.
   */
  var pendingHtml: String? = null
  var updateScheduled: Boolean = false
  private var refreshScheduled: Boolean = false
  /**
   * Weak link to the container this view registered with, so the listener can still be removed
   * from that same container after the hierarchy changes.
   */
  private var parentRef: WeakReference<ScrollContainer>? = null

  /**
   * May be null if the factory returns null; every use goes through a null check.
   */
  var webViewHolder: RichTextViewWrapper? = RichTextFactory.createRichTextView(context)
  /**
   * Posted after a wrapper rebuild. It drops the HTML if the view was destroyed or the content
   * field changed in the meantime, so outdated markup is not loaded into the new engine view.
   */
  val updateRunnable = Runnable {
    updateScheduled = false
    val html = pendingHtml
    pendingHtml = null
    if (!destroyed && html != null && html == content) {
      setContent(html)
    }
  }
  /**
   * Cached style values that applyState replays onto each new wrapper. Colours are unsigned 32-bit
   * ARGB held in a Long, so 0L is fully transparent.
   */
  private var fontFamily = arrayOf("sans-serif")
  private var fontSize = 16f
  private var lineHeight = 1.5f
  private var lineHeightIsRatio = true
  private var lineHeightStyle: Any = UniCSSLineHeightType.Normal
  private var defaultTextColor = 0xFF000000L
  private var richTextBackgroundColor = 0L

  init {
    // FrameLayout skips onDraw by default; this turns drawing back on for this view.
    setWillNotDraw(false)
    (webViewHolder?.view)?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    webViewHolder?.let { applyState(it) }
  }

  /**
   * Children are ignored; the only child view is the engine view this class adds itself.
   */
  override fun addChildView(view: View, index: Int) {
  }

  /**
   * Returning true claims the scroll for the engine and sets scrollConsumed. Example: height 800,
   * paddingBottom 0, a drag has passed touchSlop, and the visible rect ends at bottom 500. For
   * direction 1 the view is clipped below, so canConsume is false and the parent's answer is used
   * until the bottom edge shows.
   */
  override fun canScrollVertically(direction: Int): Boolean {
    // Keep the gesture for the rich text engine unless a drag started while the view is clipped on that side
    val canConsume = direction != 0 &&
      webViewHolder?.isEngineFlagSet() == true &&
      (!touchMoved ||
        !(getLocalVisibleRect(visibleRect) &&
          visibleRect.height() > 0 &&
          if (direction < 0) visibleRect.top > paddingTop else visibleRect.bottom < height - paddingBottom))
    if (canConsume) {
      scrollConsumed = true
      return true
    }
    // Cleared so a later scrollTo is not skipped.
    scrollConsumed = false
    return super.canScrollVertically(direction)
  }

  /**
   * Swaps in a new wrapper from the factory and returns the HTML to reload. Returns null and keeps
   * the current wrapper when there is no wrapper or no loaded non-empty content. Callers store the
   * result in pendingHtml and post updateRunnable, because the new engine view starts empty.
   */
  fun recreateView(): String? {
    val html = content
    val prev = webViewHolder ?: return null
    val activeHtml = html?.takeIf { hasPendingContent && it.isNotEmpty() } ?: return null
    hasPendingContent = false
    // Callbacks are cleared first so the closing wrapper cannot call back into this view.
    prev.clearHostCallbacks()
    if (prev.view.parent === this) {
      removeView(prev.view)
    }
    prev.close()
    // If the factory returns null, webViewHolder becomes null and every later engine call is
    // skipped.
    val next = RichTextFactory.createRichTextView(context)?.also { nextHolder ->
      addView(nextHolder.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      applyState(nextHolder)
    }
    webViewHolder = next
    return activeHtml
  }

  /**
   * Runs once; after it, updateRunnable and onContentHeightChanged see destroyed and do nothing.
   * The wrapper is closed but webViewHolder is not cleared.
   */
  override fun destroy() {
    if (destroyed) {
      return
    }
    destroyed = true
    content = null
    hasPendingContent = false
    pendingHtml = null
    if (updateScheduled) {
      updateScheduled = false
      removeCallbacks(updateRunnable)
    }
    // The listener is removed from the current ancestor container and also from the one in
    // parentRef when they differ, because the hierarchy may have changed since registration.
    val previousParent = findParent()
    val oldParent = parentRef?.get()
    previousParent?.removeScrollListener(this)
    if (oldParent != null && oldParent !== previousParent) {
      oldParent.removeScrollListener(this)
    }
    parentRef = null
    onContentLayoutHeightChangedListener = null
    webViewHolder?.let { holder ->
      holder.clearHostCallbacks()
      if (holder.view.parent === this) {
        removeView(holder.view)
      }
      holder.close()
    }
    parentViewHost = null
    realParentView = null
  }

  /**
   * Records the down position in raw screen coordinates and checks for a drag only while the
   * engine flag is set. Example: touchSlop 24, down at rawY 100, move to rawY 130 gives dy 30 >
   * 24, so touchMoved becomes true and stays true until up or cancel.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchDownX = event.rawX
        touchDownY = event.rawY
        touchMoved = false
        scrollConsumed = false
      }
      MotionEvent.ACTION_MOVE -> if (!touchMoved && webViewHolder?.isEngineFlagSet() == true) {
        val dx = abs(event.rawX - touchDownX)
        val dy = abs(event.rawY - touchDownY)
        touchMoved = dx > touchSlop || dy > touchSlop
      }
    }
    // The flags are cleared only after dispatch, so canScrollVertically calls made while the up or
    // cancel event is handled still see this gesture's state.
    val handled = super.dispatchTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
      touchMoved = false
      scrollConsumed = false
    }
    return handled
  }

  /**
   * Coalesces requests: any number of calls before the posted task runs lead to a single
   * refreshParentRef.
   */
  fun scheduleUpdate() {
    if (refreshScheduled) {
      return
    }
    refreshScheduled = true
    post { refreshParentRef() }
  }

  override fun isFixed(): Boolean = fixed

  override fun getLayoutSize(): LayoutSize? = contentLayoutSize ?: requestedLayoutSize

  fun getLineHeightStyleValue(): Any? = lineHeightStyle

  override fun setFixed(fixed: Boolean) {
    this.fixed = fixed
  }

  /**
   * Reads the selection from the engine view by reflection. A null at any step gives empty strings
   * and false flags.
   */
  fun getSelectionCopyContent(): RichTextSelectionCopyContent {
    val holder = webViewHolder ?: return RichTextSelectionCopyContent()
    val selection = ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "getSelectionCopyContent")
      ?: return RichTextSelectionCopyContent()
    return RichTextSelectionCopyContent(
      ReflectionHelper.invokeMethod(selection.javaClass, selection, "getPlainText")?.toString() ?: "",
      ReflectionHelper.invokeMethod(selection.javaClass, selection, "getHtmlFragment")?.toString() ?: "",
      ReflectionHelper.invokeMethod(selection.javaClass, selection, "getHasTable") as? Boolean ?: false,
      ReflectionHelper.invokeMethod(selection.javaClass, selection, "getHasImage") as? Boolean ?: false
    )
  }

  /**
   * Items that are null, or whose four edges cannot all be read as floats, are dropped, so the
   * list can be shorter than the engine's.
   */
  fun getSelectionRects(): List<RichTextSelectionRect> {
    val holder = webViewHolder ?: return emptyList()
    val rects = ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "getSelectionRects") as? Iterable<*>
      ?: return emptyList()
    return rects.mapNotNull { item ->
      if (item == null) {
        return@mapNotNull null
      }
      val left = ReflectionHelper.invokeMethod(item.javaClass, item, "getLeft")
        ?.let(ReflectionHelper::toFloatOrNull) ?: return@mapNotNull null
      val top = ReflectionHelper.invokeMethod(item.javaClass, item, "getTop")
        ?.let(ReflectionHelper::toFloatOrNull) ?: return@mapNotNull null
      val right = ReflectionHelper.invokeMethod(item.javaClass, item, "getRight")
        ?.let(ReflectionHelper::toFloatOrNull) ?: return@mapNotNull null
      val bottom = ReflectionHelper.invokeMethod(item.javaClass, item, "getBottom")
        ?.let(ReflectionHelper::toFloatOrNull) ?: return@mapNotNull null
      RichTextSelectionRect(left, top, right, bottom)
    }
  }

  override fun getSkewMatrix(): Matrix? = skewMatrix

  override fun setSkewMatrix(matrix: Matrix?) {
    skewMatrix = matrix
  }

  override fun getTransform(): TransformSpec = getTransformSpec()

  /**
   * Creates and stores an empty TransformSpec on first read, so later reads return that same
   * instance.
   */
  override fun getTransformSpec(): TransformSpec =
    transformSpec ?: TransformSpec().also { transformSpec = it }

  override fun setTransformSpec(transform: TransformSpec) {
    transformSpec = transform
  }

  override fun getZIndex(): Int = zIndex

  override fun setZIndex(zIndex: Int) {
    this.zIndex = zIndex
  }

  override fun getParentView(): ParentNode? = parentViewHost

  override fun setParentView(parent: ParentNode?) {
    parentViewHost = parent
  }

  override fun getRealParentView(): ViewGroup? = realParentView

  override fun setRealParentView(parent: ViewGroup?) {
    realParentView = parent
  }

  /**
   * The container lookup runs only once a layout size has been given.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (requestedLayoutSize != null) {
      scheduleUpdate()
    }
  }

  override fun onDetachedFromWindow() {
    // Same double removal as in destroy, because the current ancestor and the remembered container
    // can differ.
    val previousParent = findParent()
    val oldParent = parentRef?.get()
    previousParent?.removeScrollListener(this)
    if (oldParent != null && oldParent !== previousParent) {
      oldParent.removeScrollListener(this)
    }
    parentRef = null
    super.onDetachedFromWindow()
  }

  /**
   * The engine view is laid out on every pass; the scroll container lookup is rerun only when the
   * bounds changed.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    layoutRichText(right - left, bottom - top)
    if (changed) {
      scheduleUpdate()
    }
  }

  /**
   * Uses each spec's size whatever its mode, so the parent decides the size; the engine view is
   * forced to exactly that size.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val heightSize = MeasureSpec.getSize(heightMeasureSpec)
    webViewHolder?.view?.measure(
      MeasureSpec.makeMeasureSpec(widthSize.coerceAtLeast(0), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(heightSize.coerceAtLeast(0), MeasureSpec.EXACTLY)
    )
    setMeasuredDimension(widthSize, heightSize)
  }

  /**
   * Skips exactly one scrollTo after canScrollVertically claimed the scroll for the engine.
   */
  override fun scrollTo(x: Int, y: Int) {
    if (scrollConsumed && webViewHolder?.isEngineFlagSet() == true) {
      scrollConsumed = false
      return
    }
    super.scrollTo(x, y)
  }

  /**
   * Tries the engine's own setDarkThemeEnabled setter, then setPrefersDarkTheme, and falls back to
   * the generic options call only if both return false.
   */
  fun setDarkThemeEnabled(enabled: Boolean) {
    if (darkThemeEnabled == enabled) {
      return
    }
    darkThemeEnabled = enabled
    val holder = webViewHolder
    if (holder != null
      && !holder.invokeBooleanSetter("setDarkThemeEnabled", enabled)
      && !holder.invokeBooleanSetter("setPrefersDarkTheme", enabled)
    ) {
      RichTextViewWrapper.applyOptions(holder, darkThemeEnabled = enabled)
    }
  }

  /**
   * Replays all cached state onto a wrapper; called for the first wrapper in init and for each
   * rebuilt one in recreateView. The height listener is attached first, so content height changes
   * reach onContentHeightChanged.
   */
  fun applyState(holder: RichTextViewWrapper) {
    holder.setOnHeightChangedListener { height -> onContentHeightChanged(height) }
    imageLoader?.let(holder::setImageLoader)
    holder.setOnImageClickListener(onImageClickListener)
    holder.setOnLinkClickListener(onLinkClickListener)
    RichTextViewWrapper.applyOptions(holder, fontFamily = fontFamily)
    RichTextViewWrapper.applyOptions(holder, fontSize = fontSize)
    RichTextViewWrapper.applyOptions(holder, lineHeight = lineHeight, lineHeightIsRatio = lineHeightIsRatio)
    RichTextViewWrapper.applyOptions(holder, defaultTextColor = defaultTextColor)
    RichTextViewWrapper.applyOptions(holder, richTextBackgroundColor = richTextBackgroundColor)
    val currentConfig = richTextConfig
    if (currentConfig != null) {
      RichTextViewWrapper.applyOptions(holder, richTextFirstLineIndentEnabled = false, richTextThemeEnabled = true)
    }
    if (!holder.invokeBooleanSetter("setDarkThemeEnabled", darkThemeEnabled)
      && !holder.invokeBooleanSetter("setPrefersDarkTheme", darkThemeEnabled)
    ) {
      RichTextViewWrapper.applyOptions(holder, darkThemeEnabled = darkThemeEnabled)
    }
    // The selection values are passed by reflection with primitive parameter types, matching
    // boolean and long setters on the engine view.
    ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "setSelectable", Boolean::class.javaPrimitiveType, selectable)
    selectionBackgroundColor?.let {
      ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "setSelectionBackgroundColor", Long::class.javaPrimitiveType, it)
    }
    selectionHandleColor?.let {
      ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "setSelectionHandleColor", Long::class.javaPrimitiveType, it)
    }
    // Copies this view's padding so the engine view's inner insets match.
    holder.view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
  }

  /**
   * Example: requested bounds x 0, y 40, width 300, height 100, with contentHeightPx 250 and top
   * and bottom padding 8 each. The content height becomes 266, giving bounds (0, 40, 300, 306).
   * Without a known content height, the requested 100 is used.
   */
  fun layoutContent() {
    val layoutSize = requestedLayoutSize ?: return
    val contentLayoutHeightPx = getContentLayoutHeightPx()
    val contentHeight = (contentLayoutHeightPx ?: layoutSize.height).coerceAtLeast(0)
    contentLayoutSize = layoutSize.copy(height = contentHeight)
    val right = layoutSize.x + layoutSize.width
    val bottom = layoutSize.y + contentHeight
    // The measured size is set directly, without a measure pass from the parent, so the layout
    // call below matches it.
    if (measuredWidth != layoutSize.width || measuredHeight != contentHeight) {
      setMeasuredDimension(
        resolveSizeAndState(layoutSize.width, 0, 0),
        resolveSizeAndState(contentHeight, 0, 0)
      )
      webViewHolder?.view?.measure(
        MeasureSpec.makeMeasureSpec(layoutSize.width.coerceAtLeast(0), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(contentHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
      )
    }
    // When the bounds are unchanged, the engine view is laid out directly; otherwise layout()
    // moves this view and onLayout lays out the engine view.
    if (left == layoutSize.x && top == layoutSize.y && this.right == right && this.bottom == bottom) {
      layoutRichText(layoutSize.width, contentHeight)
    } else {
      layout(layoutSize.x, layoutSize.y, right, bottom)
    }
    // The listener hears only a measured content height, never the requested fallback.
    contentLayoutHeightPx?.let { onContentLayoutHeightChangedListener?.invoke(it) }
    val currentParent = findParent()
    val oldParent = parentRef?.get()
    if (oldParent != null && oldParent !== currentParent) {
      oldParent.removeScrollListener(this)
    }
    if (currentParent != null) {
      parentRef = WeakReference(currentParent)
      currentParent.addScrollListener(this)
    } else {
      parentRef = null
    }
  }

  /**
   * Runs from the task posted by scheduleUpdate. addScrollListener is called on each run, even
   * when the container is unchanged.
   */
  fun refreshParentRef() {
    refreshScheduled = false
    if (destroyed || !isAttachedToWindow) {
      return
    }
    val newParent = findParent()
    val oldParent = parentRef?.get()
    if (oldParent != null && oldParent !== newParent) {
      oldParent.removeScrollListener(this)
    }
    if (newParent == null) {
      parentRef = null
      return
    }
    parentRef = WeakReference(newParent)
    newParent.addScrollListener(this)
  }

  /**
   * After loading, the height comes first from the engine state. Failing that, getContentHeightPx
   * on the view is used if it is positive or if the HTML is blank, so an empty document can get
   * height 0. With neither, layoutContent keeps the requested height.
   */
  fun setContent(content: String) {
    val holder = webViewHolder
    hasContentHeight = false
    contentHeightPx = 0
    hasPendingContent = holder != null && content.isNotEmpty()
    loadingContent = true
    try {
      holder?.setHtml(content)
    } finally {
      loadingContent = false
    }
    if (!updateContentHeight()) {
      val measuredHeight = webViewHolder?.let {
        ReflectionHelper.invokeMethod(it.viewClass, it.view, "getContentHeightPx") as? Number
      }?.toInt()
      if (measuredHeight != null && (measuredHeight > 0 || content.isBlank())) {
        updateContentHeight(measuredHeight)
      }
    }
    layoutContent()
  }

  /**
   * Applies the bounds as given, without substituting the content height.
   */
  fun applyLayoutSize(layoutSize: LayoutSize) {
    contentLayoutSize = layoutSize
    setMeasuredDimension(
      resolveSizeAndState(layoutSize.width, 0, 0),
      resolveSizeAndState(layoutSize.height, 0, 0)
    )
    val x = layoutSize.x
    val y = layoutSize.y
    layout(x, y, x + layoutSize.width, y + layoutSize.height)
    layoutRichText(layoutSize.width, layoutSize.height)
  }

  /**
   * A width change rebuilds the engine view when it holds loaded content, and posts a reload of
   * the HTML. A height change alone only remeasures and lays out.
   */
  fun layoutRichText(width: Int, height: Int) {
    var holder = webViewHolder ?: return
    val wrapper = holder.view ?: return
    val targetWidth = width.coerceAtLeast(0)
    val targetHeight = height.coerceAtLeast(0)
    if (wrapper.width != targetWidth) {
      recreateView()?.let {
        pendingHtml = it
        if (!updateScheduled) {
          updateScheduled = true
          post(updateRunnable)
        }
      }
      // recreateView may have replaced or cleared the holder, so it is read again.
      holder = webViewHolder ?: return
    }
    val view = holder.view ?: return
    view.measure(
      MeasureSpec.makeMeasureSpec(targetWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(targetHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, targetWidth, targetHeight)
  }

  /**
   * Height reports that arrive during setHtml or after destroy are ignored.
   */
  private fun onContentHeightChanged(height: Int) {
    if (loadingContent || destroyed) {
      return
    }
    updateContentHeight(height)
    layoutContent()
  }

  // Prefers the engine's own content height (in dp); falls back to the given pixel height.
  fun updateContentHeight(fallbackHeight: Int? = null): Boolean {
    // Example: the state reports 120.4 dp at density 2.75, giving 331.1, which ceil rounds up to
    // 332 px. A NaN or infinite engine height is ignored, and a negative one becomes 0.
    val holder = webViewHolder
    val accurateHeightDp = holder?.stateField
      ?.let { field -> runCatching { field.get(holder.view) }.getOrNull() }
      ?.let { state -> ReflectionHelper.invokeMethod(state.javaClass, state, "contentHeight") }
      ?.let(ReflectionHelper::toFloatOrNull)
    val accurateHeightPx = accurateHeightDp?.let { heightDp ->
      if (!heightDp.isNaN() && !heightDp.isInfinite()) {
        ceil(heightDp.coerceAtLeast(0f) * resources.displayMetrics.density).toInt()
      } else {
        null
      }
    }
    // Returns false only when there is neither an engine height nor a fallback; contentHeightPx
    // then keeps its old value.
    val nextHeight = accurateHeightPx ?: fallbackHeight?.coerceAtLeast(0) ?: return false
    contentHeightPx = nextHeight
    hasContentHeight = true
    return true
  }

  /**
   * Walks the ViewParent chain up from the direct parent and returns the first ScrollContainer, or
   * null once the root is passed.
   */
  private fun findParent(): ScrollContainer? {
    val result = generateSequence(parent) { it.parent }
      .filterIsInstance<ScrollContainer>()
      .firstOrNull()
    return result
  }

  /**
   * Adds vertical padding because contentHeightPx covers content only; returns null until a height
   * is known.
   */
  fun getContentLayoutHeightPx(): Int? {
    if (!hasContentHeight) {
      return null
    }
    return contentHeightPx
      .plus(paddingTop)
      .plus(paddingBottom)
      .coerceAtLeast(0)
  }

  /**
   * applyLayoutSize runs only when there is no previous request or the width or height differs; a
   * position-only change still moves the view through layoutContent.
   */
  override fun setLayoutSize(layoutSize: LayoutSize) {
    val previous = requestedLayoutSize
    val sameWidth = previous != null && layoutSize.width == previous.width
    val sameHeight = previous != null && layoutSize.height == previous.height
    requestedLayoutSize = layoutSize
    if (!sameWidth || !sameHeight) {
      applyLayoutSize(layoutSize)
    }
    layoutContent()
  }

  fun setOnContentLayoutHeightChangedListener(listener: ((Int) -> Unit)?) {
    onContentLayoutHeightChangedListener = listener
  }

  /**
   * Example: the string "My Font", 'A,B', serif splits at the two commas outside quotes, and
   * trimQuotes then gives My Font, A,B and serif. Blank entries are dropped, and if none remain
   * the family falls back to sans-serif.
   */
  fun setFontFamily(value: Any?) {
    val nextFamily = when (value) {
      null -> emptyList()
      is Array<*> -> value.mapNotNull { trimQuotes(it?.toString().orEmpty()) }
      is Iterable<*> -> value.mapNotNull { trimQuotes(it?.toString().orEmpty()) }
      else -> {
        val raw = value.toString()
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        // Holds the opening quote character; the other quote character inside it is kept as plain
        // text.
        var quote: Char? = null
        raw.forEach { char ->
          if (char == '\'' || char == '"') {
            if (quote == null) {
              quote = char
            } else if (quote == char) {
              quote = null
            }
            current.append(char)
          } else if (char == ',' && quote == null) {
            parts.add(current.toString())
            current.clear()
          } else {
            current.append(char)
          }
        }
        parts.add(current.toString())
        parts.mapNotNull { trimQuotes(it) }
      }
    }.ifEmpty { listOf("sans-serif") }
    val targetFamily = nextFamily.toTypedArray()
    // contentEquals compares elements, so an unchanged list does not resend options.
    if (fontFamily.contentEquals(targetFamily)) {
      return
    }
    fontFamily = targetFamily
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(it, fontFamily = targetFamily)
    }
  }

  /**
   * Numbers are taken as unit 2, which the line-height parser below uses for px. Units 4 (percent)
   * and 5 (em) scale the current fontSize, so 150% of 16 gives 24. Unit 6 (rem) scales 16. A
   * non-positive or non-finite result falls back to 16.
   */
  fun setFontSize(value: Any?) {
    val cssValue = when (value) {
      is UniCSSUnitValue -> value
      is Number -> UniCSSUnitValue(value.toFloat(), 2)
      is String -> ValueHelper.parseUniCSSUnitValue(value, 16f)
      else -> UniCSSUnitValue(16f, 2)
    }
    val resolvedFontSize = when (cssValue.unit) {
      0, 2 -> cssValue.value
      3 -> ValueHelper.value2dip(ValueHelper.rpx2px(cssValue.value, 750f))
      4 -> cssValue.value * fontSize / 100f
      5 -> cssValue.value * fontSize
      6 -> cssValue.value * 16f
      else -> 16f
    }.let { size -> if (size.isNaN() || size.isInfinite() || size <= 0f) 16f else size }
    if (fontSize == resolvedFontSize) {
      return
    }
    fontSize = resolvedFontSize
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(
        it,
        fontSize = resolvedFontSize
      )
    }
  }

  /**
   * Returns false and keeps the old values when the value cannot be parsed or normalizeStyleValue
   * rejects it; otherwise returns true, even when nothing changed. Null, empty, "normal" and
   * UniCSSLineHeightType all give a 1.5 multiplier.
   */
  fun setLineHeight(value: Any?): Boolean {
    val next = when (value) {
      null -> RichTextLineHeight(1.5f, true)
      is UniCSSLineHeightType -> RichTextLineHeight(1.5f, true)
      is String -> {
        val rawValue = value.trim()
        when {
          rawValue.isEmpty() || rawValue.equals("normal", ignoreCase = true) -> RichTextLineHeight(1.5f, true)
          else -> {
            val lower = rawValue.lowercase(Locale.ROOT)
            val parsed = when {
              // Longer suffixes are tested first, because "rpx" also ends in "px" and "rem" also
              // ends in "em".
              lower.endsWith("rpx") -> rawValue.dropLast(3) to 3
              lower.endsWith("rem") -> rawValue.dropLast(3) to 6
              lower.endsWith("px") -> rawValue.dropLast(2) to 2
              lower.endsWith("em") -> rawValue.dropLast(2) to 5
              lower.endsWith("%") -> rawValue.dropLast(1) to 4
              else -> rawValue to 0
            }
            parsed.first.trim().toFloatOrNull()
              ?.let { UniCSSUnitValue(it, parsed.second) }
              ?.takeIf { it.value.validOrNull() != null }
              ?.toLineHeightValue()
          }
        }
      }
      is UniCSSUnitValue -> value.toLineHeightValue()
      is Number -> value.toFloat().validOrNull()?.let { RichTextLineHeight(it, true) }
      else -> null
    }
    if (next == null) {
      return false
    }
    // The raw style value is kept as given so getLineHeightStyleValue can return it.
    val lineHeightStyleValue = RichTextStyleValues.normalizeStyleValue(value) ?: return false
    if (lineHeight == next.value && lineHeightIsRatio == next.isMultiplier && lineHeightStyle == lineHeightStyleValue) {
      return true
    }
    lineHeightStyle = lineHeightStyleValue
    lineHeight = next.value
    lineHeightIsRatio = next.isMultiplier
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(it, lineHeight = lineHeight, lineHeightIsRatio = lineHeightIsRatio)
    }
    return true
  }

  fun setDefaultTextColor(value: Any?) {
    // Masking to 32 bits turns a negative Int colour into an unsigned Long; Color.BLACK,
    // -16777216, becomes 0xFF000000.
    val nextColor = ((ValueHelper.valueToColor(value, Color.BLACK)).toLong() and 0xFFFFFFFFL)
    if (defaultTextColor == nextColor) {
      return
    }
    defaultTextColor = nextColor
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(
        it,
        defaultTextColor = nextColor
      )
    }
  }

  fun setRichTextBackgroundColor(value: Any?) {
    val nextColor = ((ValueHelper.valueToColor(value, Color.TRANSPARENT)).toLong() and 0xFFFFFFFFL)
    if (richTextBackgroundColor == nextColor) {
      return
    }
    richTextBackgroundColor = nextColor
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(
        it,
        richTextBackgroundColor = nextColor
      )
    }
  }

  /**
   * The loader and both click listeners are stored so applyState can hand them to a rebuilt
   * wrapper.
   */
  fun setImageLoader(imageLoader: ImageLoaderProvider?) {
    this.imageLoader = imageLoader
    webViewHolder?.setImageLoader(imageLoader)
  }

  fun setOnImageClickListener(listener: ((String) -> Unit)?) {
    onImageClickListener = listener
    webViewHolder?.setOnImageClickListener(listener)
  }

  fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
    onLinkClickListener = listener
    webViewHolder?.setOnLinkClickListener(listener)
  }

  /**
   * A horizontal change alters the text width, so the engine view is rebuilt and its HTML
   * reloaded, as for a width change. A vertical change only relays out, because
   * getContentLayoutHeightPx adds vertical padding.
   */
  override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    val changed = left != paddingLeft || top != paddingTop || right != paddingRight || bottom != paddingBottom
    val horizontalChanged = left != paddingLeft || right != paddingRight
    // Both flags above are computed before this call replaces the padding they compare against.
    super.setPadding(left, top, right, bottom)
    val html = if (horizontalChanged) {
      recreateView()
    } else {
      null
    }
    webViewHolder?.view?.setPadding(left, top, right, bottom)
    if (html != null) {
      pendingHtml = html
      if (!updateScheduled) {
        updateScheduled = true
        post(updateRunnable)
      }
    }
    if (changed) {
      layoutContent()
    }
  }

  /**
   * Accepts only finite values of zero or more.
   */
  fun Float.validOrNull(): Float? = takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f }

  /**
   * Unitless, em and rem values are multipliers; px and rpx are absolute; percent is divided by
   * 100, so 150% gives 1.5. For rpx the raw value is checked after conversion.
   */
  fun UniCSSUnitValue.toLineHeightValue(): RichTextLineHeight? {
    return when (unit) {
      0 -> RichTextLineHeight(value.validOrNull() ?: return null, true)
      2 -> RichTextLineHeight(value.validOrNull() ?: return null, false)
      5, 6 -> RichTextLineHeight(value.validOrNull() ?: return null, true)
      4 -> RichTextLineHeight((value.validOrNull() ?: return null) / 100f, true)
      3 -> RichTextLineHeight(ValueHelper.value2dip(ValueHelper.rpx2px(value, 750f)), false).takeIf {
        value.validOrNull() != null
      }
      else -> null
    }
  }

  /**
   * These hooks do nothing; this view draws no decoration of its own.
   */
  fun onUpdateStart() {
  }

  fun onIndexChanged(index: Int) {
  }

  fun drawDecoration(canvas: Canvas) {
  }

  fun onUpdateEnd() {
  }

  override fun getAndroidView(): View = this

  override fun isRealNativeView(): Boolean = true

  override fun onAttach() {
  }

  override fun onDetach() {
  }

  /** The text colour comes from the element's own color style. */
  override fun setColor(color: Int) {
  }

  /**
   * Stores the config so applyState repeats the same options on later wrappers.
   */
  fun applyRichTextConfig(config: RichTextThemeConfig) {
    richTextConfig = config
    webViewHolder?.let {
      RichTextViewWrapper.applyOptions(it, richTextFirstLineIndentEnabled = false, richTextThemeEnabled = true)
    }
  }

  // scroll: the scroll container's side that this view calls; io.dcloud.uniappxv.ScrollContainer
  // replaces it when the scroll views join the build.
  private interface ScrollContainer : ParentNode {
    fun addScrollListener(listener: RichTextView)
    fun removeScrollListener(listener: RichTextView)
  }

  companion object {
    /**
     * Returns null for blank input or for quotes enclosing only whitespace, which lets callers
     * drop such entries with mapNotNull. Only one matching pair is removed: 'a' gives a, while 'a"
     * is returned unchanged.
     */
    fun trimQuotes(value: String): String? {
      val trimmed = value.trim()
      if (trimmed.isEmpty()) {
        return null
      }
      if (trimmed.length >= 2) {
        val first = trimmed.first()
        val last = trimmed.last()
        if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
          return trimmed.substring(1, trimmed.length - 1).trim().takeIf { it.isNotEmpty() }
        }
      }
      return trimmed
    }
  }

}
