package io.dcloud.uniappxv

import android.view.View

/** The rich text's content height, in px, becomes its element's height. */
class ContentHeightListener(val owner: RichTextNativeViewImpl) : (Int) -> Unit {
    /**
     * Each reported height replaces the owner's minimum height, so a smaller report lowers it too.
     */
    override fun invoke(height: Int) = owner.setMinHeight(height)
}

/** Keeps wrapper.attached current for the engine view. */
class RichTextAttachStateListener(val wrapper: RichTextViewWrapper) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        wrapper.attached = true
    }

    override fun onViewDetachedFromWindow(v: View) {
        wrapper.attached = false
    }
}
