package io.dcloud.uniappxv.runtime

/**
 * A page of a running app, as scripts and extensions see it. Compiled pages build their elements
 * through it.
 */
interface UniPage {
    /** A flattened view is drawn into its parent's view instead of being a view of its own. */
    fun createViewElement(flatten: Boolean = false): UniViewElement

    fun createComment(text: String): UniCommentElement

    fun getNodeById(id: Int): UniElement?

    // text
    /** The runtime id of the page's app. */
    fun getAppId(): Int

    fun createTextElement(flatten: Boolean = false): UniTextElement

    /** The text layout of the element with node id nodeId. */
    fun createTextLayout(nodeId: Int): UniTextLayout

    // rich text
    fun createRichTextNativeElement(): UniElement

    /** A UniNativeRichTextNativeView. */
    fun createNativeRichTextNativeView(): UniNativeBaseView

    // web-view
    /** The element in the page's tree whose id is id; null for none. */
    fun getElementById(id: String): UniElement?
}
