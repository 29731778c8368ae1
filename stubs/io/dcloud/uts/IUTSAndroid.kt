// Stand-in for the script runtime library's IUTSAndroid: written from its implementation in this project (runtime/UTSAndroidImpl.kt).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The host runtime's side of UTSAndroid: installed once with UTSAndroid.setUtsAndroid. Exactly the
 * members the host implements.
 */
interface IUTSAndroid {
    fun isUniAppX(): Boolean
    fun isUniMp(): Boolean
    fun getUniCompilerVersion(): String
    fun getAppContext(): Context
    fun getUniActivity(): Activity?
    fun isUIThread(): Boolean
    fun getTopPageView(): View?
    fun getTopPageActivity(): Activity?
    fun getFontFamily(name: String): Typeface?
    fun convert2AbsFullPath(relativePath: String): String
    fun getSafeAreaInsets(): UTSJSONObject
    fun getScreenInfo(): UTSJSONObject
    fun execPermissionRequestListener(type: String, permissions: UTSArray<String>)
    fun convertToNativePx(value: String, defaultPx: Int): Int
    fun convertToNativeColor(color: String, defaultColor: Int): Int

    // Activity lifecycle listeners; an off with a null callback removes all of that kind.
    fun onAppActivityBack(callback: () -> Unit)
    fun offAppActivityBack(callback: (() -> Unit)?)
    fun onAppActivityDestroy(callback: () -> Unit)
    fun offAppActivityDestroy(callback: (() -> Unit)?)
    fun onAppActivityPause(callback: () -> Unit)
    fun offAppActivityPause(callback: (() -> Unit)?)
    fun onAppActivityResume(callback: () -> Unit)
    fun offAppActivityResume(callback: (() -> Unit)?)
    fun onAppActivityStop(callback: () -> Unit)
    fun offAppActivityStop(callback: () -> Unit)
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit)
    fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?)
    fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)
    fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?)
    fun onAppConfigChange(callback: (config: UTSJSONObject) -> Unit)
    fun offAppConfigChange(callback: ((config: UTSJSONObject) -> Unit)?)
    fun onAppTrimMemory(callback: (level: Number) -> Unit)
    fun offAppTrimMemory(callback: ((level: Number) -> Unit)?)

    // Theme listeners: on returns the id that off takes.
    fun onAppThemeChanged(callback: (config: UTSJSONObject) -> Unit): Number
    fun offAppThemeChanged(unRegisterId: Number)
    fun onOsThemeChanged(callback: (config: UTSJSONObject) -> Unit): Number
    fun offOsThemeChanged(unRegisterId: Number)

    // Permission request hooks.
    fun onPermissionRequest(listener: (ids: UTSArray<String>) -> Unit)
    fun offPermissionRequest(listener: (ids: UTSArray<String>) -> Unit)
    fun onPermissionConfirm(listener: (ids: UTSArray<String>) -> Unit)
    fun offPermissionConfirm(listener: (ids: UTSArray<String>) -> Unit)
    fun onPermissionComplete(listener: (ids: UTSArray<String>) -> Unit)
    fun offPermissionComplete(listener: (ids: UTSArray<String>) -> Unit)

    fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String?)
    fun unRegisterActivityCallback(callback: IUniActivityCallback)

    fun quitApp()
    fun setAppTheme(theme: String)
    fun getAppId(): String
    fun getAppName(): String
    fun getAppScheme(): String
    fun getAppTheme(): String
    fun getAppVersion(): UTSJSONObject
    fun getDeviceID(context: Context): String
    fun getDomCoroutineDispatcher(): CoroutineDispatcher
    fun getInnerVersion(): String
    fun getLanguageInfo(context: Context): UTSJSONObject
    fun getNavigationMode(): String
    fun getOAID(): String
    fun getOsTheme(): String
    fun getResourcePath(resourceName: String): String
    fun getStatusBarHeight(): Int
    fun getUniRuntimeVersion(): String
    fun getWebViewInfo(context: Context): UTSJSONObject
    fun getWindowHeight(): Int
    fun isTabBarShow(): Boolean
    fun isTitleNViewShow(): Boolean
}
