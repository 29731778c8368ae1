package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * The element of an `<input>` or a `<textarea>`. Its value is the one its editor view shows;
 * focus and blur go to that view. Its placeholder attributes are shown by the view.
 */
open class UniEditorElement : UniNativeViewElementImpl() {
  /** The view made over this element, until it is destroyed. */
  var editorView: NativeEditorView? = null

  open fun getAttribute(key: String): String = ValueHelper.value2String(getAnyAttribute(key))

  /**
   * While a view exists, value is read from it, so the result includes what the user has typed.
   */
  override fun getAnyAttribute(key: String): Any? {
    val view = editorView
    return if (key == "value" && view != null) view.getValue() else super.getAnyAttribute(key)
  }

  open fun setAttribute(key: String, value: String) {
    val view = editorView
    // Only value goes to the view. Every other key, and value before any view exists, is stored as
    // a plain attribute.
    if (key == "value" && view != null) view.updateValue(value) else super.setAttribute(key, value)
  }

  override fun setAttrProp(key: String, value: Any?): Boolean {
    // Only the two placeholder keys are taken here. Any other key returns false.
    if (key != "placeholder" && key != "placeholder-style") return false
    editorView?.updatePlaceholder(key, value)
    return true
  }

  open fun focus() {
    editorView?.updateFocus(true)
  }

  open fun blur() {
    editorView?.updateFocus(false)
  }
}

/** `<input>` */
open class UniInputElement : UniEditorElement()

/** `<textarea>` */
open class UniTextareaElement : UniEditorElement()
