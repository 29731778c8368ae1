/*
 * Declares the app settings every config must supply, with appid the only one required non-null.
 * It adds mutable display and runtime options with defaults such as column flex direction, light
 * theme and portrait orientation, which subclasses may override.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

abstract class AppConfig {
    abstract val appid: String
    abstract val name: String?
    abstract val uniCompilerVersion: String?
    abstract val versionCode: String?
    abstract val versionName: String?

    open var splashScreen: Map<String, Any>? = null
    open var isShowSplashAd: Boolean = false
    open var darkmode: Boolean = false
    open var uniStatistics: UTSJSONObject? = null
    open var dynamicRender: Boolean = false
    open var flexDirection: String = "column"
    open var defaultAppTheme: String = "light"
    open var isJSEngine: Boolean = true
    open var pageOrientation: String = "portrait"
}
