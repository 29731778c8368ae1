/*
 * Sends text value and max-lines changes for an element to its page's layout manager. A missing
 * page is logged and the change is dropped.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.utils.UniLog

object TextTransferManager {
    fun updateTextValue(appid: Int, pageId: Int, eleId: Int, value: String) {
        // findTextPage returns null for an unknown app or page, and the update then stops here.
        val page = findTextPage(appid, pageId) ?: return
        page.layoutManager.value.setTextValue(eleId, value, false)
    }

    fun updateTextMaxLines(appid: Int, pageId: Int, eleId: Int, maxLines: Int) {
        val page = findTextPage(appid, pageId) ?: return
        page.layoutManager.value.setMaxLines(eleId, maxLines, false)
    }

    fun removeTextValue(appid: Int, pageId: Int, eleId: Int) {
        val page = findTextPage(appid, pageId) ?: return
        // Removal is expressed as setting the text to an empty string.
        page.layoutManager.value.setTextValue(eleId, "", false)
    }

    private fun findTextPage(appid: Int, pageId: Int): Page? {
        val page = HostEngine.findAppById(appid)?.pageManager?.pageMap?.get(pageId)
        if (page == null) {
            UniLog.e("TextTransferManager", "page not found, app=$appid page=$pageId")
        }
        return page
    }
}
