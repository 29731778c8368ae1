/*
 * Tracks whether each app is in the foreground by counting started minus stopped UniPageActivity
 * instances per appId. It also keeps a weak reference to the most recently resumed or explicitly
 * set activity. When a count goes from 0 to 1, it clears the single shared background flag and
 * fires onShow to global and instance listeners. When a count drops to 0 and the activity is not
 * closing for app exit, it sets the flag and fires onHide. None of this happens until
 * registerActivityLifecycle is called.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.ReflectionUtils
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniAppEvent
import java.lang.ref.WeakReference

/**
 * UniActivityLifecycle - 应用前后台管理（Kotlin Object）
 *
 * 使用引用计数跟踪活跃 Activity，在 onActivityStarted/Stopped 中触发 onShow/onHide
 */
object UniActivityLifecycle : Application.ActivityLifecycleCallbacks {

  private var topActivityRef: WeakReference<Activity>? = null

  private var backgroundState: Boolean = false
  /**
   * Entries are never removed. Ids of 0 or below are counted too; only the lookups skip them.
   */
  private val activeActivityCounts = mutableMapOf<Int, Int>()

  val topActivity: Activity?
    get() = topActivityRef?.get()

  var isBackground: Boolean
    get() = backgroundState
    set(value) {
      backgroundState = value
    }

  fun registerActivityLifecycle(application: Application) {
    application.registerActivityLifecycleCallbacks(this)
  }

  fun setTopActivity(activity: Activity) {
    topActivityRef = WeakReference(activity)
  }


  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
  }

  override fun onActivityStarted(activity: Activity) {
    if (activity is UniPageActivity) {
      val appId = activity.appId
      
      // 同步当前应用状态（如果已运行）
      if (appId > 0) {
        val runningApp = HostEngine.findAppById(appId)
        runningApp?.let { HostEngine.activateApp(it) }
      }

      // 每次 Activity start 增加计数
      val currentCount = activeActivityCounts[appId] ?: 0
      activeActivityCounts[appId] = currentCount + 1

      // 只有首个 Activity（从后台回来）才触发 onShow
      if (currentCount + 1 == 1) {
        backgroundState = false

        val app = HostEngine.findAppById(appId)
        app?.let {
          // A set initialized flag suppresses onShow once and is reset, so the next return from
          // the background fires onShow.
          if (!it.initialized) {
            val hasGlobalListener = CEventManager.hasAppEventListener(it.id, "onShow")
            if (hasGlobalListener) {
              CEventManager.notifyAppEvent(it, UniAppEvent("onShow"))
            }
            val dispatcher = it.eventDispatcher.value
            if (dispatcher.hasListeners("onShow")) {
              dispatcher.dispatch(UniAppEvent("onShow"))
            }
          } else {
            it.initialized = false
          }

          HostEngine.debugManager?.handleLaunchIntent("", Intent())

          if (APKConfig.DEBUG) {
            HostEngine.debugManager?.let { debugManager ->
              ReflectionUtils.invokeStatic(
                "io.dcloud.debug.LocalServer",
                "verifySDKVersion",
                arrayOf(Application::class.java, String::class.java),
                arrayOf(debugManager.application, it.id.toString())
              )
            }
          }
        }
      }
    }
  }

  override fun onActivityResumed(activity: Activity) {
    // Every resumed activity becomes top, not only UniPageActivity.
    topActivityRef = WeakReference(activity)

    if (activity is UniPageActivity) {
      val appId = activity.appId
      
      // 同步当前应用状态
      if (appId > 0) {
        val runningApp = HostEngine.findAppById(appId)
        runningApp?.let { HostEngine.activateApp(it) }
      }
    }
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
    if (activity is UniPageActivity) {
      val appId = activity.appId

      // 每次 Activity stop 减少计数
      val currentCount = activeActivityCounts[appId] ?: 1
      val newCount = currentCount - 1
      activeActivityCounts[appId] = newCount

      // 当所有 Activity 都进入后台且不是因为应用退出时才触发 onHide
      if (newCount == 0 && !activity.isClosingForAppExit) {
        backgroundState = true

        val app = HostEngine.findAppById(appId)
        app?.let {
          val hasGlobalListener = CEventManager.hasAppEventListener(it.id, "onHide")
          if (hasGlobalListener) {
            CEventManager.notifyAppEvent(it, UniAppEvent("onHide"))
          }
          val dispatcher = it.eventDispatcher.value
          if (dispatcher.hasListeners("onHide")) {
            dispatcher.dispatch(UniAppEvent("onHide"))
          }
        }
      }
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityDestroyed(activity: Activity) {
    // 如果销毁的是顶部 Activity，清理引用
    if (topActivityRef?.get() == activity) {
      topActivityRef?.clear()
    }
  }

}
