package io.dcloud.uniappxv

import android.app.Application
import android.content.Intent

/**
 * Debug builds only: the link to the development tool. It keeps the appid of the last launch the
 * tool started, which CallbackBridge answers with.
 */
class DebugManager(val application: Application) {
    @JvmField
    var callbackValue: Any? = null

    fun handleLaunchIntent(appId: String, intent: Intent) {
        // An empty appid keeps the previous value; the intent is not read.
        if (appId.isNotEmpty()) callbackValue = appId
    }
}
