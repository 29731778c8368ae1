package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map

/**
 * A tab-bar shell page: its child pages are shown inside it, keyed by page id, one of them active.
 */
class ParentPage(
    app: AppInstance,
    pageId: Int,
    pageUrl: String?,
    type: Int,
    parentPage: UniPage?,
    pageStyleMap: Map<String, Any?>
) : Page(app, pageId, pageUrl, type, parentPage, pageStyleMap) {
    class ChildState {
        var activeChildId: String? = null
    }

    val childState = ChildState()
    val childPages = LinkedHashMap<String, Page>()

    /**
     * Removes the child, and clears the active id if it pointed at that child. An unknown id
     * changes nothing.
     */
    fun removeChild(id: String) {
        childPages.remove(id)
        if (childState.activeChildId == id) childState.activeChildId = null
    }
}
