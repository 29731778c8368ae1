// Stand-in for the rich-text engine library's listener and image loader interfaces
// (io.dcloud.uniapp.richtext): the ones the runtime implements through proxies, written from its calls.
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

/** A tap on a link; true when the link was handled. */
interface RichTextViewLinkClickListener {
    fun onLinkClick(url: String): Boolean
}

/** A tap on an image, with its src. */
interface RichTextViewImageClickListener {
    fun onImageClick(url: String)
}

/** The content's height changed, in px. */
interface RichTextViewHeightChangedListener {
    fun onHeightChanged(height: Int)
}

/** Loads the html's images for the view. */
interface RichTextImageLoader {
    fun load(url: String, target: RichTextImageTarget)
}

/** Where one image of the html goes once it is loaded. */
interface RichTextImageTarget {
    fun onImageLoaded(bitmap: Bitmap)

    fun onImageFailed()
}
