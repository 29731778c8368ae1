package io.dcloud.uniappxv

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Build-wide settings read from the installed package: debug flag, auto-test flag and the appid
 * of the app bundled in the assets.
 */
object APKConfig {
    var DEBUG = false
    var AUTO_TEST = false
    /** The first app under assets/apps/, "" when none is bundled. */
    var DEFAULT_APPID = ""
        private set

    fun initApkConfig(context: Context) {
        // DEBUG follows the package's debuggable flag. AUTO_TEST is not touched here and keeps
        // whatever was set.
        DEBUG = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        DEFAULT_APPID = context.assets.list("apps")?.firstOrNull() ?: ""
    }
}
