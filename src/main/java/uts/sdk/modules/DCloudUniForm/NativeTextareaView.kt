package uts.sdk.modules.DCloudUniForm

import android.content.res.Resources
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * The native side of a `<textarea>`: wrapped lines of text. It reports linechange when its line
 * count changes; with auto-height its element's height follows the text.
 */
open class NativeTextareaView(element: UniNativeViewElement) : NativeEditorView(element, true) {
    private var autoHeight = false
    /**
     * This starts at one, so a first layout with a single line dispatches no linechange.
     */
    private var lineCount = 1
    /** The height last given to the element, css px. */
    private var fittedHeight = -1f

    fun updateAutoHeight(value: Any) = update(AUTO_HEIGHT) {
        autoHeight = ValueHelper.toBoolean(value)
        fitHeight()
    }

    override fun onTextLaidOut() {
        val editText = getEditText()
        val layout = editText.layout ?: return
        // A layout made before the view has a width is skipped, and lineCount stays unchanged
        // until a real one arrives.
        if (editText.width > 0 && layout.lineCount != lineCount) {
            lineCount = layout.lineCount
            val height = ValueHelper.value2dip(layout.height)
            val metrics = Resources.getSystem().displayMetrics
            // The second value is in rpx, with the screen 750 rpx wide. For example, 40 dip at
            // density 3 on a screen 1080 px wide gives 40 × 750 × 3 / 1080 ≈ 83.3.
            dispatch(UniFormEvent("linechange", UniTextareaLineChangeEventDetail(lineCount, height * 750f * metrics.density / metrics.widthPixels, height)))
        }
        fitHeight()
    }

    private fun fitHeight() {
        val editText = getEditText()
        val layout = editText.layout
        if (!autoHeight || layout == null || editText.width <= 0) return
        // The fitted height counts the compound padding as well as the text.
        val height = ValueHelper.value2dip(layout.height + editText.compoundPaddingTop + editText.compoundPaddingBottom)
        // An unchanged height sets no style, so a layout does not restyle the element again.
        if (height == fittedHeight) return
        fittedHeight = height
        styled.setStyle("height", "${height}px")
    }
}
