package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.ColorConverter
import io.dcloud.uniappxv.ConfigStrings
import io.dcloud.uniappxv.BuildInfo
import io.dcloud.uniappxv.DomCoroutineDispatcher
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.LanguageHelper
import io.dcloud.uniappxv.ThemeListenerRegistry
import io.dcloud.uniappxv.ScreenMetrics
import io.dcloud.uniappxv.WindowInsetsHelper
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.utils.DeviceInfo
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.IUTSAndroid
import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

/**
 * Process-wide singleton. Every listener list, lock and dispatcher object here is shared by all
 * callers in the process.
 */
object UTSAndroidImpl {
    /**
     * Written only inside the synchronized block in init() and read before it, so the
     * double-checked test can see a write made on another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * Trim-memory listeners are added and removed without any of the locks below. The list copies
     * on write, so it still tolerates concurrent use.
     */
    var onAppTrimMemoryFuncList = CopyOnWriteArrayList<(level:Number) -> Unit>()

    var onDestroyFuncList = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Held while onAppActivityDestroy adds a listener and while offAppActivityDestroy(null) clears
     * the list. Removing a single callback does not take it.
     */
    private val destroyLock = Any()

    var onPauseFuncList = CopyOnWriteArrayList<() -> Unit>()

    var onResumeFuncList = CopyOnWriteArrayList<() -> Unit>()

    var onStopFuncList = CopyOnWriteArrayList<() -> Unit>()

    var onBackFuncList = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Built once, so getDomCoroutineDispatcher returns the same instance on every call.
     */
    private val domCoroutineDispatcher = DomCoroutineDispatcher()

    /**
     * Each permission list is selected by one type string in execPermissionRequestListener: this
     * one by "request", the next by "confirm" and the third by "complete".
     */
    val permissionRequestFunc = CopyOnWriteArrayList<(ids: UTSArray<String>) -> Unit>()
    val permissionConfirmFunc = CopyOnWriteArrayList<(ids: UTSArray<String>) -> Unit>()
    val permissionRequestFinishedFunc = CopyOnWriteArrayList<(ids: UTSArray<String>) -> Unit>()

    /**
     * onActivityRequestPermissionsResult 回调
     */
    var onActivityPermissionResultFuncList =
        CopyOnWriteArrayList<(requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit>()

    /**
     * onActivityResult 回调
     */
    var onActivityResultFuncList = CopyOnWriteArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    /**
     * onAppConfigChange 回调
     */
    var onAppConfigFuncList = CopyOnWriteArrayList<(config: UTSJSONObject) -> Unit>()

    /**
     * Maps each activity callback to a page route. The three internal dispatchers are stored with
     * a null route. It is a plain mutable map, and only init() synchronizes on it.
     */
    val doActivityCallbackMap = mutableMapOf<IUniActivityCallback, String?>()

    /**
     * Forwards the four lifecycle events to the matching dispatch function and ignores params, so
     * every registered listener fires no matter which activity sent the event.
     */
    private val activityLifecycleDispatcher = object : UniActivityLifeCycleCallback {
        override fun onDestroy(params: UniActivityParams) {
            dispatchAppActivityDestroy()
        }

        override fun onPause(params: UniActivityParams) {
            dispatchAppActivityPause()
        }

        override fun onResume(params: UniActivityParams) {
            dispatchAppActivityResume()
        }

        override fun onStop(params: UniActivityParams) {
            dispatchAppActivityStop()
        }
    }

    /**
     * Forwards activity results, back presses and permission results. Each dispatch turns the
     * native argument types into the UTS types the listeners expect.
     */
    private val activityDispatcher = object : UniActivityCallback {
        override fun onActivityResult(
            params: UniActivityParams,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            dispatchAppActivityResult(requestCode, resultCode, data)
        }

        override fun onBackPressed(params: UniActivityParams) {
            dispatchAppActivityBack()
        }

        override fun onRequestPermissionsResult(
            params: UniActivityParams,
            requestCode: Int,
            permissions: List<String>,
            grantResults: IntArray
        ) {
            // Both lists are wrapped as UTSArray, and each Int grant result is boxed as a Number.
            // For example, IntArray [0, -1] becomes a UTSArray holding 0 and -1, in the same order
            // as permissions.
            dispatchAppActivityRequestPermissionsResult(
                requestCode,
                UTSArray.fromNative(permissions),
                UTSArray.fromNative(grantResults.map<Number> { it }.toMutableList())
            )
        }

    }

    /**
     * Passes the Int trim level on as a Number, which is the parameter type of the trim-memory
     * listeners.
     */
    private val activityComponentDispatcher = object : UniActivityComponentCallback {
        override fun onTrimMemory(params: UniActivityParams, level: Int) {
            dispatchAppTrimMemory(level)
        }

    }

    /**
     * Each of these locks guards exactly one listener list. Adding to a list and clearing it take
     * the same lock, so a clear cannot interleave with an add under that lock.
     */
    private val pauseLock = Any()

    private val resumeLock = Any()

    private val stopLock = Any()

    private val backLock = Any()

    private val activityResultLock = Any()

    private val permissionResultLock = Any()

    private val appConfigLock = Any()


    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot. A listener that registers or removes
     * listeners during dispatch only changes later dispatches. An exception thrown by one listener
     * skips the rest and propagates to the activity callback.
     */
    internal fun dispatchAppActivityBack() {
        for (callback in onBackFuncList) {
            callback.invoke()
        }
    }

    internal fun dispatchAppActivityDestroy() {
        for (callback in onDestroyFuncList) {
            callback.invoke()
        }
    }

    internal fun dispatchAppActivityPause() {
        for (callback in onPauseFuncList) {
            callback.invoke()
        }
    }

    /**
     * The same two UTSArray instances go to every listener, so a change one listener makes to them
     * is visible to the listeners after it.
     */
    internal fun dispatchAppActivityRequestPermissionsResult(
        requestCode: Int,
        permissions: UTSArray<String>,
        grantResults: UTSArray<Number>
    ) {
        for (callback in onActivityPermissionResultFuncList) {
            callback.invoke(requestCode, permissions, grantResults)
        }
    }

    internal fun dispatchAppActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (callback in onActivityResultFuncList) {
            callback.invoke(requestCode, resultCode, data)
        }
    }

    internal fun dispatchAppActivityResume() {
        for (callback in onResumeFuncList) {
            callback.invoke()
        }
    }

    internal fun dispatchAppActivityStop() {
        for (callback in onStopFuncList) {
            callback.invoke()
        }
    }

    internal fun dispatchAppTrimMemory(level: Number) {
        for (callback in onAppTrimMemoryFuncList) {
            callback.invoke(level)
        }
    }

    /**
     * The map entries are added at most once, through the double-checked flag. The setUtsAndroid
     * call sits outside that guard and runs on every init() call, each time installing a new
     * anonymous implementation.
     */
    public fun init() {
        if (!initialized) {
            synchronized(doActivityCallbackMap) {
                if (!initialized) {
                    doActivityCallbackMap[activityLifecycleDispatcher] = null
                    doActivityCallbackMap[activityDispatcher] = null
                    doActivityCallbackMap[activityComponentDispatcher] = null
                    initialized = true
                }
            }
        }
        io.dcloud.uts.UTSAndroid.setUtsAndroid(object : IUTSAndroid {
            override fun isUniAppX(): Boolean {
                return true
            }

            override fun isUniMp(): Boolean {
                return false
            }

            override fun getUniCompilerVersion(): String {
                // Yields an empty string when there is no current app, no library loader or no
                // version value.
                return HostEngine.currentApp?.libraryLoader?.uniCompilerVersion ?: ""
            }

            override fun getAppContext(): Context {
                return HostEngine.application
            }

            override fun getUniActivity(): Activity? {
                return UniActivityLifecycle.topActivity
            }

            override fun isUIThread(): Boolean {
                return ThreadManager.isUIThread()
            }

            override fun getTopPageView(): View? {
                // Both top-page lookups return null when there is no app, no page manager or no
                // page on the stack.
                val topPage = HostEngine.currentApp?.pageManager?.topPage()
                return topPage?.contentView
            }

            override fun getTopPageActivity(): Activity? {
                val topPage = HostEngine.currentApp?.pageManager?.topPage()
                return topPage?.pageActivity
            }

            // Lookup order: fonts of the top page, then the app's fontsMap, then the system
            // typeface for that name.
            override fun getFontFamily(name: String): Typeface? {
                HostEngine.currentApp?.let { app ->
                    val page = app.pageManager?.topPage()
                    page?.let { p ->
                        val font = p.fontsMap.value[name]
                        if (font != null) {
                            return font
                        }
                    }

                }
                // Reached when there is no app or top page, or when the top page has no font under
                // this name. A null from the app map falls through to the system typeface lookup.
                val font = HostEngine.currentApp?.fontsMap?.value?.get(name);
                return font ?: TypefaceManager.getSystemTypeface(name);

            }

            // The input path is returned unchanged when there is no app, no library loader, or
            // when resolvePath gives null.
            override fun convert2AbsFullPath(relativePath: String): String {
                return HostEngine.currentApp?.libraryLoader?.resolvePath(
                    relativePath, false
                ) ?: relativePath
            }

            // Builds left, right and bottom from one inset source and top from
            // getStatusBarHeight(). The top value therefore needs a current activity, because
            // getStatusBarHeight dereferences it with !!.
            override fun getSafeAreaInsets(): UTSJSONObject {
                val currentPage = HostEngine.currentApp?.pageManager?.topPage()
                val pageInsets = currentPage?.safeAreaInsets
                // the page's own insets are only used once its body has been laid out
                val hasPageBody = (currentPage?.pageBody?.height ?: 0) > 0
                // Filled with a copy of the app-wide insets only when the page body has not been
                // laid out. Any missing side then falls back to 0 in the object built below.
                var insets: UniSafeAreaInsets? = null
                if (!hasPageBody) {
                    insets =
                        HostEngine.currentApp?.safeAreaInsets?.copy()
                }
                return UTSJSONObject().apply {
                    set("left", if (hasPageBody) pageInsets?.left ?: 0 else insets?.left ?: 0)
                    set("right", if (hasPageBody) pageInsets?.right ?: 0 else insets?.right ?: 0)
                    set("bottom", if (hasPageBody) pageInsets?.bottom ?: 0 else insets?.bottom ?: 0)
                    set("top", getStatusBarHeight())
                }
            }

            // Uses scaledDensity from the real display metrics, which the display sets to its
            // density, without the user's font scale. Every px-to-unit conversion in this bridge
            // divides by this value.
            fun getScale(): kotlin.Float {
                // Uses the top activity, not the application context, as the source of the
                // WindowManager.
                val topPageActivity = getUniActivity();
                val manager =
                    topPageActivity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

                val outMetrics = DisplayMetrics()

                // getRealMetrics fills outMetrics in place. If there is no activity or window
                // manager, the call is skipped and the metrics are read just as they were
                // constructed.
                manager?.defaultDisplay?.getRealMetrics(outMetrics)
                return outMetrics.scaledDensity
            }

            // Converts screen pixels to units by dividing by getScale() and rounding up. For
            // example, 1080 px at scale 2.75 is 392.7, which becomes 393. Both sizes are 0 when
            // there is no activity.
            override fun getScreenInfo(): UTSJSONObject {
                val topPageActivity = getUniActivity();
                val scale = getScale()
                val screenWidth = topPageActivity?.let {
                    io.dcloud.uts.Math.ceil(ScreenMetrics.screenWidth(it) / scale).toInt()
                } ?: 0
                val screenHeight = topPageActivity?.let {
                    io.dcloud.uts.Math.ceil(ScreenMetrics.screenHeight(it) / scale).toInt()
                } ?: 0
                val insets = UTSJSONObject();
                insets.set("screenWidth", screenWidth)
                insets.set("screenHeight", screenHeight)
                return insets;
            }

            // Any type other than "confirm", "request" or "complete" matches no branch, and no
            // listener runs.
            override fun execPermissionRequestListener(type: String, permissions: UTSArray<String>) {
                when (type) {
                    "confirm" -> {
                        for (listener in permissionConfirmFunc) {
                            listener(permissions)
                        }
                    }

                    "request" -> {
                        for (listener in permissionRequestFunc) {
                            listener.invoke(permissions)
                        }
                    }

                    "complete" -> {
                        for (listener in permissionRequestFinishedFunc) {
                            listener.invoke(permissions)
                        }
                    }
                }
            }

            // The value from ValueHelper.value2px is truncated toward zero by toInt().
            override fun convertToNativePx(value: String, defaultPx: Int): Int {
                return ValueHelper.value2px(value, defaultPx).toInt();
            }

            // A null callback clears every back listener under backLock. A non-null one removes
            // only its first equal entry, so a callback added twice has to be removed twice.
            // Lambdas match only when they are the same instance that was registered.
            override fun offAppActivityBack(callback: (() -> Unit)?) {
                if (callback == null) {
                    synchronized(backLock) {
                        onBackFuncList.clear()
                    }
                    return;
                }
                onBackFuncList.remove(callback)
            }

            // Same contract as offAppActivityBack: null clears the whole list under destroyLock,
            // and anything else removes one matching entry.
            override fun offAppActivityDestroy(callback: (() -> Unit)?) {
                if (callback == null) {
                    synchronized(destroyLock) {
                        onDestroyFuncList.clear()
                    }
                    return;
                }
                onDestroyFuncList.remove(callback)
            }

            // Null clears every pause listener under pauseLock. A non-null callback removes one
            // matching entry.
            override fun offAppActivityPause(callback: (() -> Unit)?) {
                if (callback == null) {
                    synchronized(pauseLock) {
                        onPauseFuncList.clear()
                    }
                    return;
                }
                onPauseFuncList.remove(callback)
            }

            // Null clears every permission-result listener under permissionResultLock. A given
            // callback removes one equal entry.
            override fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?) {
                if (callback == null) {
                    synchronized(permissionResultLock) {
                        onActivityPermissionResultFuncList.clear()
                    }
                    return;
                }
                onActivityPermissionResultFuncList.remove(callback)
            }

            // Null clears every activity-result listener under activityResultLock. A given
            // callback removes one equal entry.
            override fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
                if (callback == null) {
                    synchronized(activityResultLock) {
                        onActivityResultFuncList.clear()
                    }
                    return;
                }
                onActivityResultFuncList.remove(callback)
            }

            // Null clears every resume listener under resumeLock. A given callback removes one
            // equal entry.
            override fun offAppActivityResume(callback: (() -> Unit)?) {
                if (callback == null) {
                    synchronized(resumeLock) {
                        onResumeFuncList.clear()
                    }
                    return;
                }
                onResumeFuncList.remove(callback)
            }

            // Unlike the other activity off methods, this one takes a non-null callback and has no
            // clear-all path. It removes a single entry while holding stopLock.
            override fun offAppActivityStop(callback: () -> Unit) {

                synchronized(stopLock) {
                    onStopFuncList.remove(callback)
                }
            }

            // Null clears every config-change listener under appConfigLock. A given callback
            // removes one equal entry.
            override fun offAppConfigChange(callback: ((config: UTSJSONObject) -> Unit)?) {
                if (callback == null) {
                    synchronized(appConfigLock) {
                        onAppConfigFuncList.clear()
                    }
                    return;
                }
                onAppConfigFuncList.remove(callback)
            }

            // Theme listeners are removed by the id that onAppThemeChanged returned, not by the
            // callback.
            override fun offAppThemeChanged(unRegisterId: Number) {
                ThemeListenerRegistry.unregister(
                    unRegisterId, ThemeListenerRegistry.themeListeners
                )
            }

            // Unlike the other off methods, a null callback does not clear this list. It matches
            // no entry, because onAppTrimMemory only ever adds non-null lambdas.
            override fun offAppTrimMemory(callback: ((level: Number) -> Unit)?) {
                onAppTrimMemoryFuncList.remove(callback);
            }

            // Removes by id from the OS theme listeners, the registry that onOsThemeChanged fills.
            override fun offOsThemeChanged(unRegisterId: Number) {
                ThemeListenerRegistry.unregister(
                    unRegisterId, ThemeListenerRegistry.osThemeListeners
                )
            }

            // These three permission removals take a non-null listener, remove one equal entry
            // each, and use no lock.
            override fun offPermissionComplete(listener: (ids: UTSArray<String>) -> Unit) {
                permissionRequestFinishedFunc.remove(listener)
            }

            override fun offPermissionConfirm(listener: (ids: UTSArray<String>) -> Unit) {
                permissionConfirmFunc.remove(listener)
            }

            override fun offPermissionRequest(listener: (ids: UTSArray<String>) -> Unit) {
                permissionRequestFunc.remove(listener)
            }

            // The add methods accept duplicates. A callback registered twice runs twice per event
            // until it is removed twice.
            override fun onAppActivityBack(callback: () -> Unit) {
                synchronized(backLock) {
                    onBackFuncList.add(callback)
                }
            }

            override fun onAppActivityDestroy(callback: () -> Unit) {
                synchronized(destroyLock) {
                    onDestroyFuncList.add(callback)
                }
            }

            override fun onAppActivityPause(callback: () -> Unit) {
                synchronized(pauseLock) {
                    onPauseFuncList.add(callback)
                }
            }

            override fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit) {
                synchronized(permissionResultLock) {
                    onActivityPermissionResultFuncList.add(callback)
                }
            }

            override fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
                synchronized(activityResultLock) {
                    onActivityResultFuncList.add(callback)
                }
            }

            override fun onAppActivityResume(callback: () -> Unit) {
                synchronized(resumeLock) {
                    onResumeFuncList.add(callback)
                }
            }

            override fun onAppActivityStop(callback: () -> Unit) {
                synchronized(stopLock) {
                    onStopFuncList.add(callback)
                }
            }

            override fun onAppConfigChange(callback: (config: UTSJSONObject) -> Unit) {
                synchronized(appConfigLock) {
                    onAppConfigFuncList.add(callback)
                }
            }

            // Returns -1 without registering anything when there is no current app. Otherwise it
            // returns what the registry gives for appThemeId and themeListeners.
            override fun onAppThemeChanged(callback: (config: UTSJSONObject) -> Unit): Number {
                val app = HostEngine.currentApp ?: return -1
                return ThemeListenerRegistry.register(
                    app,
                    ThemeListenerRegistry.appThemeId,
                    ThemeListenerRegistry.themeListeners,
                    callback
                );
            }

            override fun onAppTrimMemory(callback: (level: Number) -> Unit) {
                onAppTrimMemoryFuncList.add(callback);
            }

            // The counter is read before the app check, so a missing app still returns -1, and
            // nothing is registered in that case.
            override fun onOsThemeChanged(callback: (config: UTSJSONObject) -> Unit): Number {
                val id = ThemeListenerRegistry.idCounter
                val app = HostEngine.currentApp ?: return -1
                return ThemeListenerRegistry.register(
                    app,
                    id,
                    ThemeListenerRegistry.osThemeListeners,
                    callback

                );
            }

            override fun onPermissionComplete(listener: (ids: UTSArray<String>) -> Unit) {
                permissionRequestFinishedFunc.add(listener)
            }

            override fun onPermissionConfirm(listener: (ids: UTSArray<String>) -> Unit) {
                permissionConfirmFunc.add(listener)
            }

            override fun onPermissionRequest(listener: (ids: UTSArray<String>) -> Unit) {
                permissionRequestFunc.add(listener)
            }

            // Does nothing when there is no current app.
            override fun quitApp() {
                HostEngine.currentApp?.quit()
            }

            // Registering a callback that is already present keeps one entry and overwrites its
            // route with pageRoute.
            override fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String?) {
                doActivityCallbackMap[callback] = pageRoute
            }

            // Changes are applied without notifying listeners when the effective theme stays the
            // same. For example, if the app is "auto" and the OS theme is "dark", then
            // setAppTheme("dark") stores "dark" and returns. Likewise, if the app is "dark" and
            // the OS theme is "dark", then setAppTheme("auto") stores "auto" and returns. Setting
            // the value already stored does nothing.
            override fun setAppTheme(theme: String) {
                val app = HostEngine.currentApp ?: return
                // If the app is "auto", the new theme is not "auto", and it equals the OS theme,
                // the inner check is always true. That case ends at the store-and-return step.
                if (app.getAppTheme() == "auto" && theme != "auto") {
                    if (app.theme == theme) {
                        if (app.getAppTheme() != theme) {
                            app.setAppTheme(theme)
                            return
                        }
                        return
                    }
                } else {
                    if (app.getAppTheme() == theme) {
                        return
                    }
                    if (theme == "auto" && app.theme == app.getAppTheme()) {
                        app.setAppTheme(theme)
                        return
                    }
                }
                // Only cases that change the effective theme reach this point. For example, if the
                // app is "dark" and the OS theme is "light", then setAppTheme("auto") stores
                // "auto" and continues to the notification below.
                app.setAppTheme(theme)
                val appId = app.appId
                var appTheme: String? = app.getAppTheme()
                // The stored "auto" is resolved to the OS theme, so listeners receive a concrete
                // value. In the example above, they get {"appTheme": "light"}.
                if (appTheme == "auto") {
                    appTheme = app.theme
                }
                // notify the theme listeners registered for this app
                val listeners = ThemeListenerRegistry.themeListeners[appId]
                if (listeners != null) {
                    for (entry in listeners.entries) {
                        entry.value.invoke(UTSJSONObject(mapOf("appTheme" to appTheme)))
                    }
                }
            }

            // Removes the mapping so the callback's route no longer appears in
            // doActivityCallbackMap. An unknown callback is ignored.
            override fun unRegisterActivityCallback(callback: IUniActivityCallback) {
                if (doActivityCallbackMap.containsKey(callback)) {
                    doActivityCallbackMap.remove(callback)
                }
            }


            override fun getAppId(): String {
                return HostEngine.currentApp?.appId ?: ""
            }

            override fun getAppName(): String {
                return HostEngine.currentApp?.appConfig?.name ?: ""
            }

            override fun getAppScheme(): String {
                return HostEngine.currentApp?.appScheme?.toString() ?: ""
            }

            // Falls back to "light" when there is no current app. getOsTheme below uses the same
            // fallback.
            override fun getAppTheme(): String {
                return HostEngine.currentApp?.getAppTheme() ?: "light"
            }

            // Both fields are set to null when there is no app or no library loader.
            override fun getAppVersion(): UTSJSONObject {
                return UTSJSONObject().apply {
                    set("code", HostEngine.currentApp?.libraryLoader?.versionCode)
                    set("name", HostEngine.currentApp?.libraryLoader?.versionName)
                }

            }

            override fun getDeviceID(context: Context): String {
                return DeviceInfo.getDeviceId(context);
            }

            override fun getDomCoroutineDispatcher(): CoroutineDispatcher {
                return domCoroutineDispatcher;
            }

            override fun getInnerVersion(): String {
                return BuildInfo.innerVersion;
            }

            // The context argument is not used. LanguageHelper is initialized with the application
            // context before the two ConfigStrings values are read.
            override fun getLanguageInfo(context: Context): UTSJSONObject {
                LanguageHelper.initialize(getAppContext());
                val res = UTSJSONObject();
                res["appLanguage"] = ConfigStrings.appLanguage;
                res["osLanguage"] = ConfigStrings.osLanguage;
                return res;
            }

            // Only navMode values 2 to 6 have names. A null page, a null mode or any other value
            // gives "unknown".
            override fun getNavigationMode(): String {
                val topPage = HostEngine.currentApp?.pageManager?.topPage()
                val currentNavMode = topPage?.navMode;
                return when (currentNavMode) {
                    2 -> "gestureIndicator"
                    3 -> "fullscreen"
                    4 -> "button"
                    5 -> "leftButton"
                    6 -> "rightButton"
                    else -> "unknown"
                }

            }

            override fun getOAID(): String {
                return ""
            }

            override fun getOsTheme(): String {
                return HostEngine.currentApp?.theme ?: "light"
            }

            // Concatenates wwwDir and resourceName directly, adding no separator between them.
            override fun getResourcePath(resourceName: String): String {
                return HostEngine.currentApp?.libraryLoader?.wwwDir + resourceName
            }

            // Refreshes the cached status bar pixel height from the top activity, then converts it
            // to units. For example, 96 px at scale 2.75 is 34.9, which rounds to 35. It requires
            // a current activity because of the !!.
            override fun getStatusBarHeight(): Int {
                return DeviceInfo.let {
                    val topPageActivity = getUniActivity()!!
                    it.updateStatusBarHeight(topPageActivity)
                    (it.sStatusBarHeight / getScale()).roundToInt()
                }
            }

            override fun getUniRuntimeVersion(): String {
                return BuildInfo.hxVersion
            }

            // Only the user agent is filled in. Version and kernel are always empty strings.
            override fun getWebViewInfo(context: Context): UTSJSONObject {
                val res = UTSJSONObject();
                res["ua"] = HostEngine.getDefaultUerAgent();
                res["version"] = "";
                res["kernel"] = "";
                return res;
            }

            /**
             * 页面可用高度（扣除状态栏与标题栏），不小于 0
             */
            override fun getWindowHeight(): Int {
                val app = HostEngine.currentApp
                val currentPage = app?.pageManager?.topPage()
                val appInsets = app?.safeAreaInsets?.copy()
                // When this is true, the navigation bar height is not subtracted from the screen
                // height further below. With a page, it is true for a translucent three-button bar
                // or navMode 2. Without a page, it is true when the app's bottom inset is
                // positive.
                val safeAreaBottom = if (currentPage != null) {
                    val translucentNavigation =
                        ValueHelper.toBoolean(
                            currentPage.pageStyleMap["androidThreeButtonNavigationTranslucent"],
                            currentPage.navigationTranslucent
                        )
                    translucentNavigation ||
                            (currentPage.navMode == 2)
                } else {
                    (appInsets?.bottom ?: 0) > 0
                }
                // A laid-out page body height is returned as it is. That path skips both the unit
                // conversion and the status bar and title bar deduction done below.
                if (currentPage != null) {
                    val pageBody = currentPage.pageBody
                    if (pageBody != null && pageBody.height > 0) {
                        return pageBody.height;
                    }
                }

                // Prefers the top page's activity over the top activity, and returns 0 when
                // neither exists.
                val topActivity = getTopPageActivity() ?: getUniActivity() ?: return 0
                val scaledDensity = getScale()
                val viewHeight: Int =
                    (topActivity.findViewById<ViewGroup>(android.R.id.content)?.height) ?: 0
                // In multi-window mode, the content view's measured height is used instead of the
                // screen height, provided it has been laid out.
                val windowHeight = if (DeviceInfo.isInMultiWindowMode(topActivity) && viewHeight > 0) {
                    Math.ceil(viewHeight.toDouble() / scaledDensity)
                } else {
                    val hasNavBar = ScreenMetrics.hasNavigationBar(topActivity)
                    // The mode comes from the top page when there is one. Otherwise it is detected
                    // from the root window insets, and it falls back to 4 when the window or
                    // insets are missing.
                    val navMode = if (currentPage != null) {
                        currentPage.navMode
                    } else {
                        val window = topActivity.window
                        val rootInsets = if (window != null) ViewCompat.getRootWindowInsets(window.decorView) else null
                        val detectedMode = if (window != null && rootInsets != null) {
                            WindowInsetsHelper.updateInsetRects(rootInsets)
                            WindowInsetsHelper.detectNavigationStyle(window, rootInsets, false)
                        } else {
                            null
                        }
                        detectedMode ?: 4
                    }
                    val rootWindowInsets = ViewCompat.getRootWindowInsets(topActivity.window.decorView)
                    val navInsets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
                    // the navigation bar sits on the left or right side in modes 5 and 6
                    val navBarInset = when (navMode) {
                        5 -> navInsets?.left ?: 0
                        6 -> navInsets?.right ?: 0
                        else -> navInsets?.bottom ?: 0
                    }
                    // An inset of 0 falls back to the system navigation_bar_height dimension, but
                    // only when the activity reports a navigation bar. A missing resource counts
                    // as 0.
                    val navBarHeight = navBarInset.takeIf { it > 0 } ?: if (hasNavBar) {
                        val resources = topActivity.resources
                        val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                        if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
                    } else {
                        0
                    }
                    val screenHeight = ScreenMetrics.screenHeight(topActivity)
                    // For example, with a 2400 px screen, a 132 px navigation bar, safeAreaBottom
                    // false and scale 3, the result is ceil(2268 / 3) = 756 units.
                    Math.ceil((if (!safeAreaBottom) screenHeight - navBarHeight else screenHeight).toDouble() / scaledDensity)
                }.toInt()
                DeviceInfo.updateStatusBarHeight(topActivity)
                // The status bar height is counted on top only while a title bar is shown, or when
                // there is no page. HostEngine.TOP_NAVIGATION_BAR_HEIGHT is added to it here
                // without unit conversion.
                var topHeight = (DeviceInfo.sStatusBarHeight / scaledDensity).roundToInt()
                if (currentPage == null || currentPage.contentView?.navigationBar != null) {
                    topHeight += HostEngine.TOP_NAVIGATION_BAR_HEIGHT
                } else {
                    // 隐藏导航栏时，仍是全屏，要补上状态栏高度
                    topHeight = 0
                }
                // topHeight is never negative in this code, so coerceAtMost leaves the value
                // unchanged. coerceAtLeast stops a large top area from producing a negative
                // height. For example, with windowHeight 756, the result is 756 − (35 +
                // TOP_NAVIGATION_BAR_HEIGHT), floored at 0.
                return (windowHeight - topHeight).coerceAtMost(windowHeight).coerceAtLeast(0)
            }

            // Always reports false, whatever the page state is.
            override fun isTabBarShow(): Boolean {
                return false
            }

            // True only when the top page's content view has a navigation bar. With no app or page
            // it is false.
            override fun isTitleNViewShow(): Boolean {
                val topPage = HostEngine.currentApp?.pageManager?.topPage()
                return topPage?.contentView?.navigationBar != null
            }


            // defaultColor is passed on to ColorConverter.parseColor along with the color string.
            override fun convertToNativeColor(color: String, defaultColor: Int): Int {
                return ColorConverter.parseColor(color, defaultColor)
            }
        })
    }
}
