package io.dcloud.uniappxv

import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.view.KeyEvent
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Another name for AppInstance, not a separate class.
 */
typealias UniAppImpl = AppInstance

/**
 * A running app: its config and files, its pages (PageStack) and their activities
 * (UniActivityManager), and its app and key event dispatchers.
 */
class AppInstance(
    @JvmField val appId: String,
    @JvmField val runtimeId: Int,
    val appConfig: AppConfig,
    /** From the launch intent's load_dex_direct_info: where the app's code is loaded from. */
    val directInfo: String?
) : UniApp {
    /**
     * The same number as runtimeId.
     */
    val id: Int
        get() = runtimeId

    var lastUri: Uri? = null

    /**
     * Set from creation until the first activity start: that start is the launch itself, so
     * UniActivityLifecycle sends no onShow for it.
     */
    var initialized = true

    var safeAreaInsets: UniSafeAreaInsets? = null
    var safeAreaInsetsLocked = false

    val pageManager = PageStack(this)
    val activityManager = UniActivityManager(this)

    @JvmField
    val libraryLoader: AppPaths? = AppPaths(HostEngine.application, appId, appConfig)

    /** Turns the app's image and file urls into ones the image pipeline loads. */
    val uriRewriter = UriResolver(this)

    /**
     * Created on first use.
     */
    val imageLoader by lazy { ImageLoaderAdapter() }

    /**
     * Created on first access, and shared with appEventHandler.
     */
    @JvmField
    val eventDispatcher: Lazy<EventDispatcher> = lazy { EventDispatcher(this) }

    /** The same dispatcher as eventDispatcher. */
    @JvmField
    val appEventHandler: Lazy<EventDispatcher> = eventDispatcher

    val keyEventHandler: Lazy<KeyEventDispatcher> = lazy { KeyEventDispatcher(this) }

    /** The system's theme, "light" or "dark". */
    var theme: String = systemTheme(HostEngine.application.resources.configuration)
        /**
         * Changed only through updateTheme.
         */
        private set

    /** "light", "dark" or "auto", which follows theme. */
    private var appTheme: String = appConfig.defaultAppTheme

    fun getAppTheme(): String = appTheme

    fun setAppTheme(theme: String) {
        appTheme = theme
    }

    val allPages: Collection<UniPage>
        get() = pageManager.pageMap.values

    /**
     * Null for an id not in pageMap.
     */
    fun findPageById(pageId: Int): Page? = pageManager.pageMap[pageId]

    /** Starts the app in the engine, which opens its first page. */
    fun launch() {
        Bridge.launchApp(this)
    }

    /** Closes every page at once and ends the app in the engine. */
    fun destroy() {
        // Pages are reset before the engine is told the app is gone.
        pageManager.reset()
        Bridge.destroyApp(this)
    }

    /**
     * The back key: listeners of onBackButton may take it; else the top dialog or page closes,
     * unless it is the app's first page, which is left to its activity.
     */
    fun handleBackButton(): Boolean {
        val keys = keyEventHandler.value
        // Both the C-side listeners and the Kotlin listeners get the same event.
        val hasCListener = CEventManager.hasKeyEventListener(runtimeId, "onBackButton")
        if (hasCListener || keys.hasListeners("onBackButton")) {
            val event = KeyEventDispatcher.createKeyEvent("onBackButton", KeyEvent.KEYCODE_BACK)
            val handledByC = hasCListener && CEventManager.notifyKeyEvent(this, event)
            // keys.dispatch sits left of ||, so it always runs, even when the C side already
            // handled the event.
            if (keys.dispatch(event) || handledByC) return true
        }
        val top = pageManager.topPage() ?: return false
        // A dialog closes even over the only page. A lone ordinary page returns false and is left
        // to the activity.
        if (top !is DialogPage && pageManager.stack.size <= 1) return false
        top.close(null)
        return true
    }

    /** The app's fonts by family name. */
    val fontsMap: Lazy<MutableMap<String, Typeface>>? = lazy { ConcurrentHashMap<String, Typeface>() }

    /** The scheme of the uri the app was last opened with. */
    val appScheme: String?
        get() = lastUri?.scheme

    /**
     * The system's theme changed: the system theme listeners hear it, the app theme listeners too
     * when the app theme is "auto", and onThemeChange goes to the app's listeners.
     */
    fun updateTheme(theme: String) {
        // The same theme again sends nothing.
        if (theme == this.theme) return
        this.theme = theme
        ThemeListenerRegistry.notify(this, ThemeListenerRegistry.osThemeListeners, UTSJSONObject(mapOf("osTheme" to theme)))
        // With appTheme "light" or "dark", the app's theme does not change, so only the OS theme
        // listeners hear it.
        if (appTheme == "auto") {
            ThemeListenerRegistry.notify(this, ThemeListenerRegistry.themeListeners, UTSJSONObject(mapOf("appTheme" to theme)))
        }
        val event = UniAppEvent("onThemeChange")
        // C listeners are notified only when registered; the Kotlin dispatcher always gets the
        // event.
        if (CEventManager.hasAppEventListener(runtimeId, event.type)) {
            CEventManager.notifyAppEvent(this, event)
        }
        eventDispatcher.value.dispatch(event)
    }

    /** Closes every page, with its activity, and ends the app. */
    fun quit() {
        // Removal goes through the page queue rather than running directly.
        pageManager.runOnPageQueue { HostEngine.removeApp(this) }
    }

    private companion object {
        /**
         * Only UI_MODE_NIGHT_YES counts as dark; an undefined night mode reads as light.
         */
        fun systemTheme(config: Configuration): String =
            if ((config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }
}
