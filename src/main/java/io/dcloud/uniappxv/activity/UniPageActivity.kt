/*
 * Hosts one runtime page in an Android activity. onCreate takes the app and page ids from the
 * intent, or from the state written by onSaveInstanceState, and looks the app up through
 * HostEngine. It then either binds the existing page or, after a restore, detaches it and sends it
 * an onRestart event. loadPage binds the page, starts safe-area observation, runs any pending
 * start callback and can set the page view as content. Touch, back and key input go to the page or
 * app first and fall back to the platform. onDestroy clears insets listeners and pending close
 * callbacks, and closes the page unless closePageActivity already did so.
 */
package io.dcloud.uniappxv.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.dcloud.uniappxv.ActivityInitializer
import io.dcloud.uniappxv.BaseUniActivity
import io.dcloud.uniappxv.KeyEventDispatcher
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StatusBarHelper
import io.dcloud.uniappxv.WindowInsetsHelper
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniPageRestartEvent
import io.dcloud.uniappxv.utils.DeviceInfo

/**
 * UniPage 承载 Activity
 */
open class UniPageActivity : BaseUniActivity() {
    /**
     * Set by loadPage; it stays null before a page is loaded, after a restart restore and after
     * onDestroy.
     */
    var page: Page? = null
    var appId: Int = 0
    /**
     * True when the saved bundle carries the marker written by onSaveInstanceState, so the
     * activity is being recreated rather than opened fresh.
     */
    var activityRestart: Boolean = false
    private var closeRequested: Boolean = false  // 标记是否已请求关闭 Activity
    /**
     * Set by closePageActivity, read through isClosingForAppExit, and reset in onDestroy.
     */
    private var exitingForAppExit: Boolean = false
    /**
     * -1 means no page is bound.
     */
    var pageId = -1

    open fun onPageReady(page: Page) {
    }

    open fun onPageShow(page: Page) {
    }

    open fun isLaunchActivity() = false

    /**
     * Setting closeRequested before finish makes onDestroy skip page.close, so a close requested
     * through this method is not followed by a second close of the page.
     */
    fun closePageActivity(isAppExit: Boolean = false) {
        closeRequested = true
        exitingForAppExit = isAppExit
        finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The view hierarchy handles the event first and its result is returned; the page only
        // sees the event, and its return value is ignored.
        val result = super.dispatchTouchEvent(ev)
        page?.dispatchTouchEvent(ev)
        return result
    }

    val activityOrientation: String
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }

    /**
     * Strips one leading slash, so "/pages/index" becomes "pages/index"; returns "" when no page
     * is bound.
     */
    override fun getPageRoute(): String {
        var route = page?.pageUrl ?: return ""
        if (route.startsWith("/")) {
            route = route.substring(1)
        }
        return route
    }

    val pageTheme: String
        get() = if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            "dark"
        } else {
            "light"
        }

    fun hideBottomNavigationIndicator(hide: Boolean) {
        val navigationIndicator = WindowInsetsCompat.Type.navigationBars()
        // In multi-window mode the bars are left as they are.
        if (DeviceInfo.isInMultiWindowMode(this)) {
            return
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            insetsController.hide(navigationIndicator)
            // Once hidden, the bars can be brought back briefly by a swipe from the screen edge.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insetsController.show(navigationIndicator)
        }
    }

    /**
     * Works like hideBottomNavigationIndicator, but for the status bar.
     */
    fun hideStatusBar(hide: Boolean) {
        val statusBarIndicator = WindowInsetsCompat.Type.statusBars()
        if (DeviceInfo.isInMultiWindowMode(this)) {
            return
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            insetsController.hide(statusBarIndicator)
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insetsController.show(statusBarIndicator)
        }
    }

    internal val isClosingForAppExit: Boolean
        get() = exitingForAppExit

    open fun loadPage(page: UniPage, setContentView: Boolean = false) {
        // Pages that are not a Page are ignored, and the activity stays unbound.
        if (page !is Page) return

        this.page = page
        this.pageId = page.pageId
        page.attachActivity(this)

        // Each inset or mode change from the observer is routed into onPageOrientationChange with
        // this activity.
        WindowInsetsHelper.observeSafeArea(
            window,
            page
        ) { mode ->
            onPageOrientationChange(page, this, mode)
        }

        // 处理等待中的回调
        val activityManager = page.app.activityManager
        // The start callback for this page id is removed before it is invoked, so it runs at most
        // once.
        activityManager.startCallbacks.remove(page.pageId)?.invoke()

        page.dispatchShowEvent()

        // A view can have only one parent, so it is detached from any earlier parent; otherwise
        // setContentView would throw.
        if (setContentView) {
            val parent = page.contentView.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(page.contentView)
            }
            this.setContentView(page.contentView)
        }
    }
    
    /** 处理页面安全区域变化 */
    companion object {
        fun onPageOrientationChange(page: UniPage, activity: UniPageActivity, mode: Int) {
            val pp = page as Page
            val pageManager = pp.app.pageManager
            // Only the top page of the stack, or a page of type 2, reacts to the change.
            if (pageManager.stack.lastOrNull() != pp && pp.type != 2) return
            pp.updateNavigationMode(activity, mode)
            // If the stored navMode already matches, only the safe-area insets are refreshed;
            // otherwise the new mode is stored and the shell layout is reapplied.
            if (mode == pp.navMode) {
                pp.updateSafeAreaInsets(activity, mode)
                return
            }
            pp.navMode = mode
            pp.applyShellLayout(activity, pp.translucentNavBar)
        }
    }

    override fun onBackPressed() {
        // The app gets the back press first; with no page, or when the app does not handle it, the
        // platform default runs.
        val handled = page?.app?.handleBackButton() == true
        if (!handled) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Without a bound page, theme changes are not forwarded.
        val app = page?.app ?: return
        // Detect theme changes
        when (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
            android.content.res.Configuration.UI_MODE_NIGHT_YES -> app.updateTheme("dark")
            android.content.res.Configuration.UI_MODE_NIGHT_NO -> app.updateTheme("light")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
        // Restored ids are copied into the intent, and their keys removed from the bundle, so the
        // ids below are read from the intent, restored or not.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentConst.APPID_INT)) {
            intent.putExtra(IntentConst.APPID_INT, savedInstanceState.getInt(IntentConst.APPID_INT))
            savedInstanceState.remove(IntentConst.APPID_INT)
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentConst.PAGE_ID)) {
            intent.putExtra(IntentConst.PAGE_ID, savedInstanceState.getInt(IntentConst.PAGE_ID))
            savedInstanceState.remove(IntentConst.PAGE_ID)
        }
        // The marker exists only in a bundle written by onSaveInstanceState, so it tells a restore
        // apart from a fresh start.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)) {
            activityRestart = true
            savedInstanceState.remove(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE)
        }

        StatusBarHelper.makeWindowTransparent(window)

        appId = intent.getIntExtra(IntentConst.APPID_INT, 0)
        pageId = intent.getIntExtra(IntentConst.PAGE_ID, -1)

        // Launch activities skip the page lookup entirely.
        if (!isLaunchActivity()) {
            val intentAppId = intent.getIntExtra(IntentConst.APPID_INT, 0)
            val app = HostEngine.findAppById(intentAppId)
            // An unknown app id finishes the activity and returns before ActivityInitializer.init
            // runs.
            if (app == null) {
                finish()
                return
            }
            appId = intentAppId
            pageId = intent.getIntExtra(IntentConst.PAGE_ID, -1)
            // If the id is not in pageMap, the activity keeps running with no page bound.
            val existingPage = app.pageManager.pageMap[pageId]

            if (existingPage != null) {
                // On restart the page is detached instead of loaded, so this activity does not
                // show it and page stays null.
                if (activityRestart) {
                    existingPage.attachActivity(null)
                } else {
                    loadPage(existingPage, true)
                }
                if (activityRestart) {
                    // 进程恢复后分发页面级 onRestart 事件
                    val event = UniPageRestartEvent("onRestart", existingPage)
                    // Native listeners are notified only when one is registered; the Kotlin
                    // dispatch below always runs.
                    if (CEventManager.hasPageEventListener(app.runtimeId, existingPage.pageId, "onRestart")) {
                        CEventManager.notifyPageEvent(existingPage, event)
                    }
                    existingPage.dispatchPageEvent(event)
                }
            }
        }
        ActivityInitializer.init(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The decor view's insets queue, its map entry and its insets listener are all cleared, so
        // the shared listenerMap no longer holds this destroyed view.
        window.decorView?.let { decorView ->
            val insetsCallbackQueue = WindowInsetsHelper.listenerMap[decorView]
            insetsCallbackQueue?.queue?.clear()
            WindowInsetsHelper.listenerMap.remove(decorView)
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(decorView, null)
        }

        // 清理等待中的回调
        page?.app?.activityManager?.closeCallbacks?.remove(pageId)?.invoke()

        // Reached when the activity is destroyed without closePageActivity, so the page is closed
        // here instead.
        if (!closeRequested) {
            page?.close(null)
        }
        // After the reset, a reused instance reports no page, no app and no pending close.
        this.page = null
        this.pageId = -1
        this.appId = 0
        this.closeRequested = false
        this.exitingForAppExit = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Native and Kotlin listeners both receive the event when present; if either returns true,
        // the key is consumed, otherwise the platform default runs.
        page?.app?.let { app ->
            val hasListener = app.keyEventHandler.value.hasListeners("onKeyDown")
            val hasCListener = CEventManager.hasKeyEventListener(app.runtimeId, "onKeyDown")
            if (hasListener || hasCListener) {
                val keyEvent = KeyEventDispatcher.createKeyEvent("onKeyDown", keyCode)
                val handledByC = if (hasCListener) CEventManager.notifyKeyEvent(app, keyEvent) else false
                val handledByKt = if (hasListener) app.keyEventHandler.value.dispatch(keyEvent) else false
                if (handledByC || handledByKt) return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Same flow as onKeyDown, for long presses.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        page?.app?.let { app ->
            val hasListener = app.keyEventHandler.value.hasListeners("onKeyLongPress")
            val hasCListener = CEventManager.hasKeyEventListener(app.runtimeId, "onKeyLongPress")
            if (hasListener || hasCListener) {
                val keyEvent = KeyEventDispatcher.createKeyEvent("onKeyLongPress", keyCode)
                val handledByC = if (hasCListener) CEventManager.notifyKeyEvent(app, keyEvent) else false
                val handledByKt = if (hasListener) app.keyEventHandler.value.dispatch(keyEvent) else false
                if (handledByC || handledByKt) return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Same flow as onKeyDown, for key releases.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        page?.app?.let { app ->
            val hasListener = app.keyEventHandler.value.hasListeners("onKeyUp")
            val hasCListener = CEventManager.hasKeyEventListener(app.runtimeId, "onKeyUp")
            if (hasListener || hasCListener) {
                val keyEvent = KeyEventDispatcher.createKeyEvent("onKeyUp", keyCode)
                val handledByC = if (hasCListener) CEventManager.notifyKeyEvent(app, keyEvent) else false
                val handledByKt = if (hasListener) app.keyEventHandler.value.dispatch(keyEvent) else false
                if (handledByC || handledByKt) return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    final override fun onNewIntent(intent: Intent) {
        // When a debug manager exists, it receives the new intent, with an empty string as the
        // first argument.
        HostEngine.debugManager?.handleLaunchIntent("", intent)
        super.onNewIntent(intent)
    }

    final override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // onCreate later moves these ids back into the intent and uses the marker to set
        // activityRestart.
        savedInstanceState.putInt(IntentConst.APPID_INT, appId)
        savedInstanceState.putInt(IntentConst.PAGE_ID, pageId)
        savedInstanceState.putBoolean(IntentConst.PAGE_HAS_SAVED_INSTANCE_STATE, true)
        super.onSaveInstanceState(savedInstanceState)
    }

    fun setPageActivityOrientation(pageOrientation: String) {
        // Any unknown value falls back to portrait; "auto" follows the user's rotation setting.
        val activityOrientation = when (pageOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_USER
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The orientation is assigned only when it differs from the current request, which avoids
        // needless requests.
        if (activityOrientation != requestedOrientation) {
            requestedOrientation = activityOrientation
        }
    }
}
