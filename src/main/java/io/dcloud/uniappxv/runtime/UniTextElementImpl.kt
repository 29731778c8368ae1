package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.ElementBase
import io.dcloud.uniappxv.Page

/**
 * A `<text>` element. Its text and text styles (ids 68-84) go to its page's text layout of
 * the same node id, which its native view shows.
 */
open class UniTextElementImpl : ElementBase(), UniTextElement {
  /**
   * This is looked up on every read, so it is null whenever the page holds no layout for this
   * node, and each use skips its work then.
   */
  private val textLayout: UniTextLayout?
    get() = (uniPage as Page).getTextLayoutById(nodeId)

  override fun setText(text: String) {
    textLayout?.setText(text, true)
  }

  /** "value" and "max-lines" go to the text layout. */
  override fun setAttrProp(key: String, value: Any?): Boolean {
    // A max-lines value that is neither a number nor a numeric string becomes 0.
    when (key) {
      "value" -> setText(value?.toString() ?: "")
      "max-lines" -> textLayout?.setMaxLines(if (value is Number) value.toInt() else value?.toString()?.toIntOrNull() ?: 0, true)
      else -> return false
    }
    return true
  }

  /** A text style (68-84) also goes to the text layout, which its view then shows. */
  override fun applyStyleProperty(key: Int, value: Any?) {
    super.applyStyleProperty(key, value)
    val layout = textLayout ?: return
    // The native layout is remade and given to the view only when applyStyle reports a change.
    if (key in 68..84 && layout.applyStyle(key, value)) {
      (uniPage as Page).runOnPage {
        layout.createNativeLayoutIfNeeded()
        (nativeView as? UniNativeTextView)?.content(layout)
      }
    }
  }

  override fun destroy() {
    // The page's layout for this node is dropped after the base destroy has run.
    super.destroy()
    (uniPage as Page).layoutManager.value.textLayouts.remove(nodeId)
  }
}
