package io.dcloud.uniappxv

/**
 * Follows a page layout into and out of a visible window: the page is shown (onShow) when the
 * layout comes back and hidden (onHide) when it leaves.
 */
class AttachStateTracker(private val layout: PageLayout) {
    fun attach() {
        // There is no guard here: every attach sends onShow and every detach sends onHide.
        layout.page.dispatchShowEvent()
    }

    fun detach() {
        layout.page.dispatchHideEvent()
    }
}
