package io.dcloud.uniappxv

import android.app.Application
import android.content.pm.ApplicationInfo

/** Fills the device facts that the runtime reads, once at engine start. */
object ContextInitializer {
    fun initialize(app: Application) {
        DeviceInfo2.deviceModel = android.os.Build.MODEL ?: "unknown"
        DeviceInfo2.deviceBrand = android.os.Build.BRAND ?: "unknown"
        DeviceInfo2.isDebuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
