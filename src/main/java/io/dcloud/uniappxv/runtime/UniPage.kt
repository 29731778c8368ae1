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

    // image
    fun createImageElement(flatten: Boolean = false): UniImageElement

    fun createNativeImageView(flatten: Boolean = false): UniNativeImageView
}
