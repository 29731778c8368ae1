package io.dcloud.uniappxv

import android.app.Application
import android.content.pm.ApplicationInfo

/** Fills the debuggable flag, once at engine start. */
object ContextInitializer {
    fun initialize(app: Application) {
        // True for debug builds and for apps marked android:debuggable in their manifest.
        DeviceInfo2.isDebuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
