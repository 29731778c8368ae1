package io.dcloud.uniappxv.runtime

/**
 * A page of a running app, as scripts and extensions see it. Compiled pages build their elements
 * through it.
 */
interface UniPage {
    /** A flattened view is drawn into its parent's view instead of being a view of its own. */
    fun createViewElement(flatten: Boolean = false): UniViewElement

    fun createComment(text: String): UniCommentElement

    /**
     * id is the numeric node id. getElementById takes the string id attribute instead.
     */
    fun getNodeById(id: Int): UniElement?

    // text
    /** The runtime id of the page's app. */
    fun getAppId(): Int

    /**
     * flatten works as in createViewElement: the text is drawn into its parent's view.
     */
    fun createTextElement(flatten: Boolean = false): UniTextElement

    /** The text layout of the element with node id nodeId. */
    fun createTextLayout(nodeId: Int): UniTextLayout

    // template runtime
    /** A text node (UniText) for a template's text that is no element of its own. */
    fun createTextNode(): Any

    /**
     * A bare native view with no element. flatten works as in createViewElement.
     */
    fun createNativeView(flatten: Boolean = false): UniNativeBaseView

    fun createNativeTextView(flatten: Boolean = false): UniNativeBaseView

    // rich text
    fun createRichTextNativeElement(): UniElement

    /** A UniNativeRichTextNativeView. */
    fun createNativeRichTextNativeView(): UniNativeBaseView

    // scroll-view
    fun createScrollViewElement(): UniScrollViewElement

    /**
     * options.direction takes a UniNativeScrollViewDirectionType code, and options.flatten works
     * as flatten does elsewhere.
     */
    fun createNativeScrollView(options: UniNativeScrollViewOptions): UniNativeScrollView

    fun createStickySectionElement(): UniStickySectionElement

    fun createStickyHeaderElement(): UniStickyHeaderElement

    // image
    fun createImageElement(flatten: Boolean = false): UniImageElement

    /**
     * The native side of an image. createImageElement makes the element that hosts it.
     */
    fun createNativeImageView(flatten: Boolean = false): UniNativeImageView
    // web-view
    /** The element in the page's tree whose id is id; null for none. */
    fun getElementById(id: String): UniElement?

    // fullscreen
    /** Takes the page's fullscreen element out of fullscreen; fail gets 106602 when it has none. */
    fun exitFullscreen(options: ExitFullscreenOptions)
}
