/*
 * Launches one app id, given by the subclass through appIdStr. On creation it either defers to an
 * instance of the same app that is still alive, or builds a new AppInstance from the AppConfig and
 * launches it once window insets are available. While the new instance is set up, a splash
 * extension is loaded by reflection and a pre-draw listener is attached. The splash close event is
 * picked from the splash config, and the page ready and show callbacks later clear
 * shouldKeepOnScreen when that event arrives. On destroy the instance is torn down unless another
 * live page activity of the same app remains.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.ActivityHolder
import io.dcloud.uniappxv.ActivityLaunchHelper
import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.AppRegistry
import io.dcloud.uniappxv.ClassNameResolver
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.R
import io.dcloud.uniappxv.SplashPreDrawListener
import io.dcloud.uniappxv.VersionUtils
import io.dcloud.uniappxv.WindowInsetsHelper
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.AppConfigFactory
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.reflect.Method

/**
 * AppLaunchActivity - 应用启动页基类
 */
abstract class AppLaunchActivity : UniPageActivity(), IActivityOverlay {

  /**
   * Each value is cached after its first successful lookup and shared by every launch activity. If
   * the class is found but the method is not, only the class stays cached.
   */
  companion object {
    /** 缓存的启动图扩展类及其 load 方法 */
    private var splashFeatureClass: Class<*>? = null
    private var splashLoadMethod: Method? = null

    @JvmField
    val classNameResolver = ClassNameResolver()

    /** 启动图扩展类名（编码形式） */
    @JvmField
    val splashFeatureClassNameBytes = byteArrayOf(
      105, 111, 46, 100, 99, 108, 111, 117, 100, 46, 117, 110, 105, 97, 112, 112, 46, 115,
      112, 108, 97, 115, 104, 46, 65, 79, 76, 70, 101, 97, 116, 117, 114, 101
    )
  }

  /** 关闭启动图的时机事件，默认 "onShow" */
  private var pendingShowEvent: String = "onShow"

  /**
   * Used to find a running instance, build the AppConfig and key the launch time record.
   */
  abstract val appIdStr: String

  override fun isLaunchActivity() = true

  private var app: AppInstance? = null

  /** 获取当前应用（用于子类访问） */
  fun getApp(): UniApp? = app

  /**
   * Calls the factory on every invocation, so nothing is cached. onCreate treats null as a missing
   * config and shows the load error.
   */
  fun getAppConfig(): AppConfig? = AppConfigFactory.create(this, appIdStr)

  private var overlay: View? = null
  override fun getOverlay(): View? = overlay

  /** 是否自动关闭启动图，默认 true */
  var shouldAutoClose: Boolean = true

  /** 是否保持在屏幕上，默认 true */
  var shouldKeepOnScreen: Boolean = true

  /**
   * 显示错误弹窗（仅调试模式）
   */
  private var errorDialog: AlertDialog? = null
  /**
   * Does nothing outside debug builds. The dialog is built once and reused, and it cannot be
   * cancelled, so OK is the only way out. OK finishes the given activity and clears the field, so
   * a later call builds a new dialog.
   */
  fun showLoadError(activity: AppLaunchActivity) {
    if (APKConfig.DEBUG) {
      if (errorDialog == null) {
        errorDialog = AlertDialog.Builder(activity)
          .setMessage(R.string.uniappx_app_load_error_tips)
          .setPositiveButton(android.R.string.ok) { _, _ ->
            activity.finish()
            errorDialog?.dismiss()
            errorDialog = null
          }
          .create().apply {
            setCancelable(false)
          }
      }
      errorDialog?.show()
    }
  }
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 查找已存在的应用实例
    val existingApp = HostEngine.findAppByAppId(appIdStr)

    // A live instance is never started twice: this activity finishes without animation whether or
    // not the running task could be brought to the front, and only the failure is logged. A dead
    // instance is unregistered so that a fresh one is created below.
    if (existingApp != null) {
      if (HostEngine.isAppAlive(existingApp)) {
        if (ActivityLaunchHelper.moveTaskToFront(this, existingApp, intent)) {
          ActivityLaunchHelper.finishWithoutAnimation(this)
          return
        }
        UniLog.w("AppLaunchActivity", "Skip duplicate launch because running task could not be restored")
        ActivityLaunchHelper.finishWithoutAnimation(this)
        return
      } else {
        HostEngine.removeApp(existingApp)
      }
    }

    HostEngine.debugManager?.handleLaunchIntent(appIdStr, intent)
    // 1. 初始化应用环境
    HostEngine.initUTSComponents(HostEngine.application)
    Bridge.initBridge(HostEngine.scale, assets, cacheDir.absolutePath, APKConfig.DEBUG, VersionUtils.isQOrLater())

    // 记录启动开始时间
    AppRegistry.getLaunchRecord(appIdStr).startTime = System.currentTimeMillis()

    // 3. 设置顶部 Activity
    UniActivityLifecycle.setTopActivity(this)
    window.decorView.setPadding(0, 0, 0, 0)

    // 5. 获取 AppConfig
    val appConfig = getAppConfig()
    if( appConfig != null) {
      // Both extras are removed after they are read, so they apply only to this launch; autoTest
      // is parsed with false passed as the default.
      val loadDexDirectInfo = intent.getStringExtra("load_dex_direct_info")
      intent.removeExtra("load_dex_direct_info")// 移除 load_dex_direct_info
      // 获取 autoTest
      APKConfig.AUTO_TEST = ValueHelper.toBoolean(intent.getStringExtra("autoTest"), false)
      intent.removeExtra("autoTest")
      // 创建新的 AppInstance
      val appInstance = HostEngine.createApp(appIdStr,appConfig,loadDexDirectInfo)
      // Runs before app is assigned, so the splash setup works from its parameter rather than from
      // getApp().
      onLoadAppReady(appInstance)

      // 保存引用
      app = appInstance
      appId = appInstance.id

      // 处理启动时的Intent数据
      appInstance.lastUri = intent?.data

      // 11. 检查挖孔屏并启动应用
      val hasCutout = WindowInsetsHelper.hasDisplayCutout
      // Activation and launch wait for insets. If the activity is finishing or destroyed by then,
      // the instance stays created but is never activated or launched.
      WindowInsetsHelper.runWhenInsetsReady(this) {
        if (!isFinishing && !isDestroyed) {
          val insets = WindowInsetsHelper.getSafeAreaInsets(this, null)
          if (insets != null) {
            // Insets are copied under the instance lock and only while safeAreaInsetsLocked is
            // false; null insets leave the stored value unchanged.
            synchronized(appInstance) {
              if (!appInstance.safeAreaInsetsLocked) {
                appInstance.safeAreaInsets = insets.copy()
              }
            }
          }
          HostEngine.activateApp(appInstance)
          appInstance.launch()
        }
      }
      
      // 计算启动耗时
      val duration = System.currentTimeMillis() - AppRegistry.getLaunchRecord(appIdStr).startTime
    } else {
      UniLog.e("test", "AppLaunchActivity onCreate appId=${appIdStr} config not found")
      showLoadError(this)
      val duration = System.currentTimeMillis() - AppRegistry.getLaunchRecord(appIdStr).startTime
    }
  }
  
  final override fun onDestroy() {
    super.onDestroy()

    // 清理错误弹窗
    errorDialog?.let {
      if (it.isShowing) {
        it.dismiss()
      }
      errorDialog = null
    }

    // 没有其他存活的页面 Activity 时销毁应用
    app?.let { currentApp ->
      val hasSisterActivity = currentApp.allPages.any { page ->
        val pageActivity = (page as? ActivityHolder)?.pageActivity
        // A sister is any other page activity of this app that is neither finishing nor destroyed.
        // For example, if a second page activity is still running when this one is destroyed, the
        // app survives; either way the app reference is cleared.
        pageActivity != null && pageActivity !== this && !pageActivity.isFinishing && !pageActivity.isDestroyed
      }
      if (!hasSisterActivity) {
        currentApp.destroy()
        HostEngine.removeApp(currentApp)
      }
      app = null
    }
  }
  
  /**
   * 应用创建完成后处理启动图配置
   */
  fun onLoadAppReady(app: AppInstance) {
    // Any reflection failure, including a missing class, is ignored, and the splash config below
    // is still processed.
    try {
      // 反射调用启动图扩展的 load 方法，失败时忽略
      val featureClass = splashFeatureClass
        ?: Class.forName(ClassNameResolver.getSplashFeatureClassName(classNameResolver)).also { splashFeatureClass = it }
      val loadMethod = splashLoadMethod
        ?: featureClass.getDeclaredMethod("load", UniApp::class.java, Activity::class.java).also { splashLoadMethod = it }
      loadMethod.invoke(featureClass.getDeclaredConstructor().newInstance(), app, this)
    } catch (e: Exception) {
    }


    val splashScreen = app.appConfig.splashScreen
    
    // Precedence: the default is onShow, an autoClose entry overrides it with its string form, and
    // an enabled splash ad forces onAdReady regardless of autoClose.
    if (splashScreen != null && splashScreen.containsKey("autoClose")) {
      pendingShowEvent = splashScreen["autoClose"].toString()
    }
    // 开启开屏广告时，等待广告 ready 事件
    if (app.appConfig.isShowSplashAd) {
      pendingShowEvent = "onAdReady"
    }
    
    // 首帧绘制前回调
    val contentView = findViewById<View>(android.R.id.content)
    val observer: ViewTreeObserver = contentView.viewTreeObserver
    // The listener receives the observer it was registered on, together with the content view.
    observer.addOnPreDrawListener(
      SplashPreDrawListener(this, app, observer, contentView)
    )
  }
  
  /**
   * 子类可以重写以自定义启动图关闭时机
   *
   * 根据事件类型决定关闭时机：
   * - "onShow"：页面显示时关闭（默认）
   * - "onAdReady"：广告准备好时关闭（shouldAutoClose 时）
   */
  override fun onPageReady(page: ActivityHolder) {
    // 处理启动页面的动画关闭（根据事件类型）
    if (shouldAutoClose && pendingShowEvent == "onAdReady") {
      // The flag is cleared in a posted runnable, after the page view's pending work. Any event
      // value other than onAdReady or onShow is never handled by these callbacks.
      page.contentView.post { shouldKeepOnScreen = false }
    }
    super.onPageReady(page)
  }

  override fun onPageShow(page: ActivityHolder) {
    // 处理启动页面的动画关闭（根据事件类型）
    if (shouldAutoClose && pendingShowEvent == "onShow") {
      page.contentView.post { shouldKeepOnScreen = false }
    }
    super.onPageShow(page)
  }


  /**
   * 移除 Overlay
   */
  override fun removeOverlay() {
    // The field is cleared in finally, so it is reset even when detaching throws.
    val view = overlay ?: return
    try {
      val parent = view.parent
      if (parent is ViewGroup) {
        parent.removeView(view)
      }
    } catch (e: Exception) {
      UniLog.e("AppLaunchActivity", "removeOverlay failed", e)
    } finally {
      overlay = null
    }
  }

  /**
   * 设置 Overlay（用于显示启动图等）
   */
  override fun setOverlay(overlay: View) {
    removeOverlay()

    (overlay.parent as? ViewGroup)?.removeView(overlay)
    this.overlay = overlay

    try {
      addContentView(overlay, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      ))
      // The field is set before the add, so it still points to the view even if addContentView
      // throws.
      this.overlay = overlay
    } catch (e: Exception) {
      UniLog.e("AppLaunchActivity", "setOverlay failed", e)
    }
  }
  
}
