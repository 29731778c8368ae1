package io.dcloud.uniappxv

import io.dcloud.uniappxv.activity.UniPageActivity

/** Last step of a page activity's creation: its orientation, from the page style or the app. */
object ActivityInitializer {
    fun init(activity: UniPageActivity) {
        val page = activity.page ?: return
        // The page's own pageOrientation wins. A missing or non-string value falls back to the
        // app's setting.
        val orientation = page.pageStyleMap["pageOrientation"] as? String ?: page.app.appConfig.pageOrientation
        activity.setPageActivityOrientation(orientation)
    }
}
