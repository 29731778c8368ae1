/*
 * Re-exposes UniTextareaElement's attribute access, focus and blur under ByJs names. Each method
 * forwards its arguments unchanged to the same-named inherited method and returns its result.
 */
package uts.sdk.modules.DCloudUniForm

/**
 * Textarea 组件元素
 */
open class UniTextareaElementByJs : UniTextareaElement {
  constructor() : super() {}
  open fun getAttributeByJs(key: String): String {
    return this.getAttribute(key)
  }
  open fun getAnyAttributeByJs(key: String): Any? {
    return this.getAnyAttribute(key)
  }
  open fun setAttributeByJs(key: String, value: String) {
    return this.setAttribute(key, value)
  }
  open fun focusByJs() {
    return this.focus()
  }
  open fun blurByJs() {
    return this.blur()
  }
}
