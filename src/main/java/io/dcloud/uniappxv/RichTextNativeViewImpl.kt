/*
 * Bridges a rich-text native element to a RichTextView Android view, which is created in
 * createNativeView and cleared in destroy. Content, selection, style, theme and min-height calls
 * all go through that view and do nothing while it is null. The one exception is the five
 * rich-text style keys: their values are buffered in pendingStyles and replayed when the view is
 * created. Selection features are forwarded by reflection to the object in the view's
 * webViewHolder. Theme changes arrive through ThemeListenerRegistry and are applied on the UI
 * thread, while height changes go to the DOM thread through Bridge.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.net.Uri
import android.view.View
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEventDetail
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

class RichTextNativeViewImpl : NativeViewBase, UniNativeRichTextNativeView {

    /**
     * Copy of the constructor id, used here only in trace log lines.
     */
    val viewId: Int
    var richTextView: RichTextView? = null
    /**
     * The Int.MIN_VALUE sentinel lets the first setMinHeight call pass the duplicate check,
     * because that call's value is clamped to at least 0.
     */
    var lastMinHeight: Int = Int.MIN_VALUE
    /**
     * Values set before the view exists, keyed by style key; a later value for a key replaces the
     * earlier one. Line height is stored already normalized.
     */
    val pendingStyles: MutableMap<Int, Any?> = mutableMapOf()
    /**
     * Registration id from ThemeListenerRegistry, or null when no listener is registered or
     * registration returned a negative id.
     */
    var themeListenerId: Int? = null

    constructor(id: Int, page: Page) : super(id, page) {
        this.viewId = id
    }

    // ---------------- Content ----------------

    override fun html(text: String) {
        richTextView?.let { view ->
            view.content = text
            // Drops any queued deferred HTML and cancels its runnable, so an older pending update
            // cannot overwrite the new text.
            view.pendingHtml = null
            if (view.updateScheduled) {
                view.updateScheduled = false
                view.removeCallbacks(view.updateRunnable)
            }
            // Reapplies the last requested layout size first; the check below skips setContent if
            // applyLayoutSize has scheduled an update again.
            view.requestedLayoutSize?.let { view.applyLayoutSize(it) }
            if (!view.updateScheduled) {
                view.setContent(text)
            }
        }
    }

    override fun userSelect(enabled: Boolean) {
        richTextView?.let { view ->
            view.selectable = enabled
            view.webViewHolder?.let { holder ->
                ReflectionHelper.invokeMethod(
                    holder.viewClass,
                    holder.view,
                    "setSelectable",
                    Boolean::class.javaPrimitiveType,
                    enabled
                )
            }
        }
    }

    override fun getAndroidView(): View? {
        return richTextView
    }

    override fun getHostView(): NativeViewElement? {
        return richTextView
    }

    // ---------------- Highlight ----------------

    override fun selectionBackgroundColor(argb: Int) {
        richTextView?.let { view ->
            val color = argb.toLong() and 0xffffffffL
            view.selectionBackgroundColor = color
            view.webViewHolder?.let { holder ->
                ReflectionHelper.invokeMethod(
                    holder.viewClass,
                    holder.view,
                    "setSelectionBackgroundColor",
                    Long::class.javaPrimitiveType,
                    color
                )
            }
        }
    }

    override fun selectionHandleColor(argb: Int) {
        richTextView?.let { view ->
            val color = argb.toLong() and 0xffffffffL
            view.selectionHandleColor = color
            view.webViewHolder?.let { holder ->
                ReflectionHelper.invokeMethod(
                    holder.viewClass,
                    holder.view,
                    "setSelectionHandleColor",
                    Long::class.javaPrimitiveType,
                    color
                )
            }
        }
    }

    override fun selectAll(): Boolean {
        // Returns false when there is no view, no holder, or the reflective call does not yield a
        // Boolean.
        return richTextView?.webViewHolder?.let { holder ->
            ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "selectAll") as? Boolean
        } ?: false
    }

    override fun clearSelection() {
        richTextView?.webViewHolder?.let { holder ->
            ReflectionHelper.invokeMethod(holder.viewClass, holder.view, "clearSelection")
        }
    }

    override fun getSelectionCopyContent(): RichTextSelectionCopyContent {
        // Falls back to a default-constructed content when there is no view.
        return richTextView?.getSelectionCopyContent() ?: RichTextSelectionCopyContent()
    }

    override fun getSelectionRects(): UTSArray<RichTextSelectionRect> {
        // Copies into a fresh UTSArray, which stays empty when the view is missing or reports no
        // rects.
        val result = UTSArray<RichTextSelectionRect>()
        richTextView?.getSelectionRects()?.forEach { rect ->
            result.add(rect)
        }
        return result
    }

    // ---------------- Styles ----------------

    // Style keys handled here: 65 background color, 72 line height, 75 color,
    // 68 font family, 69 font size.
    override fun setStyleAny(key: Int, value: Any?) {
        if (key == 65 ||
            key == 72 ||
            key == 75 ||
            key == 68 ||
            key == 69
        ) {
            UniLog.i(
                "RichTextStyleTrace",
                "UniNativeRichTextNativeViewImpl.setStyleAny id=$viewId key=$key value=${describeValue(value)} hostViewReady=${richTextView != null}"
            )
            val view = richTextView
            if (view == null) {
                // Without a view, line height is normalized before buffering, and an invalid value
                // such as "-2px" returns without being stored. The other keys are buffered as
                // given.
                val normalized = if (key == 72) {
                    RichTextStyleValues.normalizeStyleValue(value) ?: return
                } else {
                    value
                }
                pendingStyles[key] = normalized
            } else if (!applyRichTextStyle(view, key, value)) {
                return
            }
            // Background color also reaches the base class after the rich-text handling. The other
            // four keys never reach super.
            if (key == 65) {
                super.setStyleAny(key, value)
            }
            return
        }
        super.setStyleAny(key, value)
    }

    override fun getStyleString(key: Int): String? {
        if (key == 72) {
            // Line height is formatted from the value getStyleAny resolves, not from the base
            // class string.
            val value = getStyleAny(key)
            return RichTextStyleValues.toCssString(value)
        }
        return super.getStyleString(key)
    }

    override fun getStyleAny(key: Int): Any? {
        if (key == 72) {
            // Prefers the live view's value, then the buffered one, then Normal, so before
            // anything is set the CSS string is "normal".
            return richTextView?.getLineHeightStyleValue() ?: pendingStyles[key] ?: UniCSSLineHeightType.Normal
        }
        return super.getStyleAny(key)
    }

    // ---------------- Lifecycle ----------------

    override fun createNativeView(context: Context) {
        val view = RichTextView(context)
        // Image URIs are rewritten through the app's uriRewriter before they are loaded.
        view.setImageLoader(ImageLoader(context, ::resolveImageUri))
        view.setOnImageClickListener { url ->
            dispatchImageClick(url)
        }
        view.setOnLinkClickListener { url ->
            dispatchLinkClick(url)
        }
        view.setOnContentLayoutHeightChangedListener(ContentHeightListener(this))
        richTextView = view
        // Buffered styles are replayed only after richTextView is assigned, then cleared so they
        // are not applied twice. Their results are ignored.
        pendingStyles.forEach { (key, value) ->
            applyRichTextStyle(view, key, value)
        }
        pendingStyles.clear()
        view.applyRichTextConfig(RichTextThemeConfig())
        // Registration also applies the current app theme immediately.
        registerThemeListener()
    }

    override fun destroy() {
        // Unregisters the theme listener before base teardown, then drops the view so later calls
        // become no-ops.
        themeListenerId?.let {
            ThemeListenerRegistry.unregister(it, ThemeListenerRegistry.themeListeners)
        }
        themeListenerId = null
        super.destroy()
        richTextView = null
    }

    fun registerThemeListener() {
        // Any earlier registration is removed first, so repeated calls leave a single listener.
        themeListenerId?.let {
            ThemeListenerRegistry.unregister(it, ThemeListenerRegistry.themeListeners)
        }
        themeListenerId = null
        val app = context.app
        val appTheme = app.getAppTheme()
        // An app theme of "auto" resolves to app.theme. Any value other than "dark" is treated as
        // light.
        applyAppTheme(if (appTheme == "auto") app.theme else appTheme)
        val id = ThemeListenerRegistry.register(
            app,
            ThemeListenerRegistry.appThemeId,
            ThemeListenerRegistry.themeListeners
        ) { onThemeChanged(it) }.toInt()
        // A negative id means registration failed; it is stored as null so destroy does not try to
        // unregister it.
        themeListenerId = if (id >= 0) id else null
    }

    // ---------------- Sizing ----------------

    fun setMinHeight(value: Int) {
        // Negative input clamps to 0, and a repeat of the last value is skipped. For example, -5
        // followed by 0 sends only one update.
        val heightPx = value.coerceAtLeast(0)
        if (heightPx == lastMinHeight) {
            return
        }
        lastMinHeight = heightPx
        val heightDp = ValueHelper.value2dip(heightPx)
        // The pixel value is converted to dip, and the style update runs on the DOM thread.
        ThreadManager.runOnDom {
            Bridge.updateElementStyleHeight(context.app.runtimeId, context.pageId, nodeId, heightDp)
        }
    }

    // ---------------- Helpers ----------------

    private fun resolveImageUri(uri: Uri): Uri {
        return context.app.uriRewriter.resolveUri(uri)
    }

    fun describeValue(value: Any?): String {
        // For example, 1.5f gives "1.5 (java.lang.Float)".
        return if (value == null) "<null>" else "$value (${value.javaClass.name})"
    }

    fun applyRichTextStyle(view: RichTextView, key: Int, value: Any?): Boolean {
        UniLog.i(
            "RichTextStyleTrace",
            "UniNativeRichTextNativeViewImpl.applyRichTextStyle id=$viewId key=$key value=${describeValue(value)}"
        )
        // Only setLineHeight can report failure; the other setters and unknown keys count as
        // applied.
        when (key) {
            65 -> view.setRichTextBackgroundColor(value)
            72 -> {
                if (!view.setLineHeight(value)) {
                    return false
                }
            }
            75 -> view.setDefaultTextColor(value)
            68 -> view.setFontFamily(value)
            69 -> view.setFontSize(value)
            else -> Unit
        }
        return true
    }

    private fun dispatchImageClick(url: String) {
        // Image clicks put the url in the first detail field and leave the second null; link
        // clicks below do the reverse.
        val detail = UniNativeRichTextNativeViewOnClickEventDetail(url, null)
        val event = UniNativeRichTextNativeViewOnClickEvent(detail)
        layoutListener?.dispatchEvent(event)
    }

    private fun dispatchLinkClick(href: String): Boolean {
        val detail = UniNativeRichTextNativeViewOnClickEventDetail(null, href)
        val event = UniNativeRichTextNativeViewOnClickEvent(detail)
        layoutListener?.dispatchEvent(event)
        // Always reports the link click as handled, even when no layoutListener is attached.
        return true
    }

    private fun onThemeChanged(detail: UTSJSONObject) {
        // Theme events without an appTheme string are ignored.
        val theme = detail.getString("appTheme") ?: return
        applyAppTheme(theme)
    }

    fun applyAppTheme(theme: String?) {
        val isDark = theme == "dark"
        // Dark mode is decided on the calling thread, but the view is only touched on the UI
        // thread.
        ThreadManager.runOnUI {
            setDarkTheme(isDark)
        }
    }

    private fun setDarkTheme(isDark: Boolean) {
        richTextView?.setDarkThemeEnabled(isDark)
    }

}
