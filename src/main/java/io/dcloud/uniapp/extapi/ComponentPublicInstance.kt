/*
 * Resolves a component's page and element from string ids: $page looks the numeric page id up in
 * the current app's page map, and $el then asks that page for the node.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage

open class ComponentPublicInstance(val nodeId: String = "", val pageId: String = "") {
	open val `$el`: UniElement?
		get() {
			// Ids that are not positive integers yield null without any lookup.
			val intId = nodeId.toIntOrNull()
			if (intId != null && intId > 0) {
				val uPage = `$page`
				if (uPage != null) {
					return uPage.getNodeById(intId)
				}
			}
			return null
		}
	open val `$page`: UniPage?
		get() {
			val intId = pageId.toIntOrNull()
			if (intId != null && intId > 0) {
				val app = HostEngine.currentApp
				if (app != null) {
					// The nullable cast turns an unknown page id into null.
					return app.pageManager.pageMap[intId] as UniPageImpl?
				}
			}
			return null
		}
}
