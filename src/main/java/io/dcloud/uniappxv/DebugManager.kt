package io.dcloud.uniappxv

import android.app.Application
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

/**
 * Debug builds only: keeps the launch intents that the development tool sends, per appId, and the
 * value that CallbackBridge answers with.
 */
class DebugManager(val application: Application) {
    @JvmField
    var callbackValue: Any? = null

    private val launchIntents = ConcurrentHashMap<String, Intent>()

    fun handleLaunchIntent(appId: String, intent: Intent) {
        launchIntents[appId] = intent
        callbackValue = intent.data
    }
}
