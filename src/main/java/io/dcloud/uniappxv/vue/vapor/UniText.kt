package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniTextElement

/** A text node: its text shows in the text element it is inserted into, at most one. */
class UniText {
    private var text = ""
    var element: UniTextElement? = null

    fun setText(text: String) {
        this.text = text
        update()
    }

    /** Writes the text into its element. */
    fun update() {
        // With no element the text is only kept. update writes it once element is set.
        element?.setText(text)
    }
}
