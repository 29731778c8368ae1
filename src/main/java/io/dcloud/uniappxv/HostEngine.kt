/*
 * Process-wide engine singleton. initEngine runs once from the Application: it loads the build
 * properties, sets up cookies, the canvas preload, UTS hooks and providers, configures Fresco with
 * an OkHttp fetcher and SVG/AVIF decoders, installs a main-thread error handler and publishes the
 * platform adapters. It also keeps a registry of AppInstance objects keyed by a counter-issued
 * runtime id and tracks which one is current. An app counts as alive if its top page's Activity is
 * running, or if it is current and the top Activity is running. Members that read application,
 * such as scale, TOUCH_SLOP, debugManager and the adapters, need initEngine to have assigned it
 * first.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.ViewConfiguration

import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.DraweeConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.nativecode.ImagePipelineNativeLoader
import com.facebook.imagepipeline.decoder.ImageDecoderConfig

import io.dcloud.uniapp.common.cookie.CookieManager
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppErrorEvent
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSAndroidHookProxy
import io.dcloud.uts.baselib.IErrorAdapter
import io.dcloud.uts.baselib.IUniAdapter
import io.dcloud.uts.baselib.IUniDeviceAdapter
import io.dcloud.uts.baselib.IUniNetworkAdapter
import io.dcloud.uts.baselib.UniPlatform
import io.dcloud.uts.registerProvider
import io.dcloud.uts.utslib.UTSPlatform

import java.lang.reflect.Modifier
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Protocol

import org.json.JSONArray

object HostEngine {

  /**
   * Set before the hook classes are tried, so hooks are instantiated at most once per process even
   * if some of them fail.
   */
  private var isInitUTSHooksClass = false

  /**
   * An empty value means unset; getDefaultUerAgent then builds a fallback.
   */
  private var defaultUerAgent = ""

  const val TOP_NAVIGATION_BAR_HEIGHT = 44
  private var isInitialized = false
  /**
   * The next runtime id for createApp. It goes back to 0 once appCache empties, so ids can repeat
   * after every app is removed.
   */
  private var appIdCounter = 0


  // 缓存当前应用实例
  @Volatile
  var currentApp: AppInstance? = null

  // 缓存所有应用实例
  private val appCache = ConcurrentHashMap<Int, AppInstance>()


  // 获取默认字体大小
  val DEFAULT_FONT_SIZE: Float by lazy { ValueHelper.value2px(16.0f) }


  // 获取触摸事件的最小滑动距离
  val TOUCH_SLOP: Int by lazy {
    // Computed on first access and cached. It reads application, so touching it before initEngine
    // throws the lateinit exception.
    ViewConfiguration.get(application).scaledTouchSlop
  }


  // 缩放比例
  var scale: Float = 0f
    // 获取缩放比例
    get() {
      // Zero or below means the density has not been read yet. The first get caches it, e.g. 3.0
      // on an xxhdpi screen, and later gets return that value.
      if (field <= 0.0f) {
        field = application.resources.displayMetrics.density
      }
      return field
    }
    private set


  // 调试管理器
  val debugManager: DebugManager? by lazy {
    // Evaluated once, and null whenever APKConfig.DEBUG is false, so callers must handle null.
    if (APKConfig.DEBUG) DebugManager(application) else null
  }

  /**
   * The adapters are built when the object loads but only published to UTSPlatform/UniPlatform at
   * the end of initEngine.
   */
  private val utsPlatformAdapter = UniRuntimeAdapter()
  val uniPlatformAdapter: IUniAdapter = UniAdapterImpl()
  val uniErrorAdapter: IErrorAdapter = UniErrorAdapter()

  val uniDeviceAdapter: IUniDeviceAdapter = DeviceAdapterImpl()
  val uniNetworkAdapter: IUniNetworkAdapter = UniNetworkAdapterImpl()

  private var isCanvasRuntimePreloaded = false
  // 应用上下文
  lateinit var application: Application

  /**
   * Does nothing when there is no current app or its event handler has no onError listener.
   */
  private fun dispatchAppErrorEvent(e: Throwable) {
    currentApp?.let {
      if (it.appEventHandler.value.hasListeners("onError")) {
        it.appEventHandler.value.dispatch(UniAppErrorEvent("onError", e))
      }
    }
  }

  /**
   * Tries up to two receivers in turn: the class itself paired with its Kotlin object INSTANCE, or
   * null if there is none, and then the Companion object with its own class if that field exists.
   * The first zero-argument method named methodName found on either is invoked, and the method
   * then returns.
   */
  private fun invokeUTSComponentMethod(itemClass: Class<*>, methodName: String) {
    val targets = listOfNotNull(
      Pair(itemClass, runCatching {
        itemClass.getField("INSTANCE").get(null)
      }.getOrNull()),
      runCatching {
        itemClass.getField("Companion").get(null)
      }.getOrNull()?.let { Pair(it::class.java as Class<*>, it) }
    )

    for ((targetClass, target) in targets) {
      // Public methods, inherited ones included, are searched first, then declared ones, so a
      // private method on the class itself is still found.
      val method = targetClass.methods.firstOrNull { it.name == methodName && it.parameterCount == 0 }
        ?: targetClass.declaredMethods.firstOrNull { it.name == methodName && it.parameterCount == 0 }
      if (method != null) {
        method.isAccessible = true
        // A static method gets a null receiver. An instance method uses the object found, or a
        // fresh no-arg instance when the class has no INSTANCE.
        val instance = if (Modifier.isStatic(method.modifiers)) null else target ?: itemClass.getDeclaredConstructor().newInstance()
        method.invoke(instance)
        return
      }
    }
    // Reached only when neither receiver has a matching method.
    throw NoSuchMethodException("${itemClass.name}.$methodName []")
  }

  private fun preloadCanvasRuntime() {
    if (isCanvasRuntimePreloaded) {
      return
    }
    // Marked before the attempt, so a failed preload is not retried. A missing initializer class
    // is ignored silently, while any other error is logged.
    isCanvasRuntimePreloaded = true
    try {
      val initializerClass = Class.forName("io.dcloud.canvas.CanvasRuntimeInitializer")
      val preloadMethod = initializerClass.getDeclaredMethod("preload")
      preloadMethod.isAccessible = true
      preloadMethod.invoke(null)
    } catch (_: ClassNotFoundException) {
    } catch (e: Throwable) {
      UniLog.e("HostEngine", "preloadCanvasRuntime error: ${e.message}")
    }
  }

  // 激活应用实例
  fun activateApp(app: AppInstance) {
    // Only changes which app is current; it does not add the app to appCache.
    currentApp = app
  }

  // 创建新的应用实例
  fun createApp(appIdStr: String, appConfig: AppConfig, directInfo: String?): AppInstance {
    // Ids are handed out in order: the first app gets 0, the next 1, and so on.
    val runtimeId = appIdCounter
    appIdCounter++

    val app = AppInstance(appIdStr, runtimeId, appConfig, directInfo)
    appCache[runtimeId] = app
    return app
  }

  // 查找应用实例
  fun findAppByAppId(appId: String): AppInstance? {
    return appCache.values.firstOrNull { it.appId == appId }
  }

  // 查找应用实例
  fun findAppById(id: Int): AppInstance? {
    return appCache[id]
  }

  // 查找运行中的应用实例
  fun findRunningApp(appId: String): AppInstance? {
    val app = findAppByAppId(appId) ?: return null
    // A registered app whose pages are no longer running gives null here.
    return if (isAppAlive(app)) app else null
  }

  // 查找最顶层的运行中应用实例
  fun findTopRunningApp(): AppInstance? {
    // 检查当前应用是否存在并且存活
    currentApp?.let {
      // The current app wins if it is alive. Otherwise the first alive entry in ConcurrentHashMap
      // iteration order is returned, which need not be creation order.
      if (isAppAlive(it)) return it
    }

    // 查找第一个存活的应用
    return appCache.values.firstOrNull { isAppAlive(it) }
  }

  fun getCurrentAppForInternal(): UniApp? {
    return currentApp
  }

  // 检查应用是否存活
  fun isAppAlive(app: AppInstance): Boolean {
    // topPage can be null, e.g. before any page exists; the fallback below then decides.
    val page = app.pageManager.topPage()
    val activity = page?.pageActivity

    // 页面所在的 Activity 仍在运行，则应用存活
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
      return true
    }
    // 否则仅当它是当前应用且栈顶 Activity 仍在运行时才算存活
    val topActivity = UniActivityLifecycle.topActivity
    return currentApp == app && topActivity != null && !topActivity.isFinishing && !topActivity.isDestroyed
  }

  /**
   * Unknown apps are ignored. Removing the current app clears currentApp, and removing the last
   * app restarts runtime ids at 0.
   */
  fun removeApp(app: AppInstance) {
    val removed = appCache.remove(app.runtimeId)
    if (removed != null) {
      if (currentApp == removed) {
        currentApp = null
      }
      if (appCache.isEmpty()) {
        appIdCounter = 0
      }
    }
  }

  // 设置默认用户代理
  fun setDefaultUerAgent(defaultUerAgent: String) {
    this.defaultUerAgent = defaultUerAgent
  }

  // 获取默认用户代理
  fun getDefaultUerAgent(): String {
    // The value set through setDefaultUerAgent, else one built from hxVersion, which is "unknown"
    // if the properties file failed to load.
    return defaultUerAgent.ifEmpty { "uni-app-x/${BuildInfo.hxVersion}" }
  }

  /**
   * 初始化UTS组件方法
   * 利用apk构建时生成的BuildConfig中的配置
   */
  fun initUTSComponents(context: Context) {
    // Reads BuildConfig.UTSComponents as a JSON array. For an item like {"delegateClass":"a.B"},
    // registerComponent is invoked on a.B because method defaults to that name. A failing item is
    // logged and the loop goes on; a missing field is only logged at info level.
    try {
      val clazz = Class.forName("${context.packageName}.BuildConfig")
      val field = clazz.getField("UTSComponents")
      val value = field.get(null)
      val json = value?.toString()
      val components = JSONArray(json)
      for (i in 0 until components.length()) {
        try {
          val item = components.getJSONObject(i)
          val delegateClass = item.getString("delegateClass")
          val method = item.optString("method", "registerComponent")
          val componentClass = Class.forName(delegateClass)
          invokeUTSComponentMethod(componentClass, method)
        } catch (e: Exception) {
          UniLog.e("initUTSComponents error: ${e.message}")
        }
      }
    } catch (nf: NoSuchFieldException) {
      UniLog.i("initUTSComponents NoSuchFieldException: ${nf.message}")
    } catch (e1: Exception) {
      e1.printStackTrace()
    }
  }

  fun initUTSHooksClassArray(application: Application) {
    if (!isInitUTSHooksClass) {
      isInitUTSHooksClass = true
      try {
        val clazz = Class.forName("${application.packageName}.BuildConfig")
        val field = clazz.getField("UTSHooksClassArray")
        // If the field is not a String array, the cast gives null and no hook runs.
        val array = field.get(null) as? Array<String>
        array?.forEach {
          try {
            val hook = Class.forName(it).getDeclaredConstructor().newInstance()
            // Classes that are not UTSAndroidHookProxy are still instantiated but then dropped.
            if (hook is UTSAndroidHookProxy) {
              hook.onCreate(application)
            }
          } catch (e1: Exception) {
            UniLog.e("HostEngine", "initUTSHooksClassArray error: ${e1.message}")
          }
        }
      } catch (e1: Exception) {
        UniLog.e("HostEngine", "initUTSHooksClassArray error: ${e1.message}")
      }
    }
  }

  // 初始化引擎
  fun initEngine(context: Application) {

    // isInitialized is set only after Fresco and the error handler are in place, so an exception
    // escaping before that lets a later call run the whole setup again.
    if (isInitialized) return // 只初始化一次
    // Missing keys become "unknown". If the asset cannot be opened or parsed, the error is
    // swallowed and BuildInfo keeps its previous values, yet propertiesLoaded is still set so the
    // file is not read again.
    if (!BuildInfo.propertiesLoaded) { // 加载配置文件：读取 uni-app-x-vapor.properties 只需一次。
      try {
        val props = Properties() // 解析属性：标准 Java Properties 解析。
        context.assets.open("uni-app-x-vapor.properties").use { props.load(it) } // 打开资产文件。
        BuildInfo.innerVersion = props.getProperty("innerVersion", "unknown") // 更新内部版本变量。
        BuildInfo.hxVersion = props.getProperty("hxVersion", "unknown") // 更新 hxVersion 变量。
      } catch (e: Exception) {
      }
      BuildInfo.propertiesLoaded = true // 标记已加载。
    }
    System.currentTimeMillis() // 获取当前时间戳。

    // Must come first: every step below receives application, and lazy members such as TOUCH_SLOP
    // read it later.
    application = context // 保存 Application。
    ContextInitializer.initialize(application)
    CookieManager.initCookieConfig(application) // 初始化 cookie 管理器
    preloadCanvasRuntime()
    initUTSHooksClassArray(application) // 初始化uts hook
    registerProvider(application) // 注册uts provider

    val diskCacheConfig = DiskCacheConfig.newBuilder(application)
      .setBaseDirectoryName("uni-net-cache/image").build()

    // 配置Fresco的解码器
    val decoderConfig = ImageDecoderConfig.newBuilder()
      // 注册自定义格式的解码器
      .addDecodingCapability(
        CustomImageFormats.SVG,
        SvgFormatChecker(),
        SvgImageDecoder()
      )
      // 注册自定义格式的解码器
      .addDecodingCapability(
        AvifSizeDecoder.AVIF_FORMAT,
        AvifFormatChecker(),
        AvifImageDecoder()
      )
      .build() // 构建解码器配置对象

    // Besides the 30 s limit per phase, callTimeout caps the whole call at 30 s, so a slow
    // download ends at 30 s in total.
    val okHttpClient = OkHttpClient.Builder() // 配置用于图像下载的 OkHttp 客户端。
      .connectTimeout(30000, TimeUnit.MILLISECONDS) // 设置连接超时时间。
      .readTimeout(30000, TimeUnit.MILLISECONDS) // 设置读超时时间（用于下载图像数据）。
      .writeTimeout(30000, TimeUnit.MILLISECONDS) // 设置写超时时间。
      .callTimeout(30000, TimeUnit.MILLISECONDS) // 设置整个调用的总超时时间。
      .protocols(listOf(Protocol.HTTP_1_1)) // 只使用 HTTP/1.1。
      .cookieJar(CookieJarImpl()) // 添加 cookie 支持。
      .build() // 构建客户端。

    // This OkHttpNetworkFetcher owns the cancellationExecutor that CallCancellationCallbacks uses
    // for main-thread cancels.
    val config =
      ImagePipelineConfig.newBuilder(application).setNetworkFetcher(OkHttpNetworkFetcher(okHttpClient)) // 将 OkHttpClient 绑定到 Fresco 的网络组件。
        .setMainDiskCacheConfig(diskCacheConfig)
      .setImageDecoderConfig(decoderConfig) // 设置解码器配置
        // Where Fresco's own native library cannot load (a JVM host), the pipeline keeps bytes in Java buffers.
        .apply { if (runCatching { ImagePipelineNativeLoader.load() }.isFailure) setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY) }
        .build() // 构建管道配置。

    // The three drawable factories turn decoded SVG, AVIF and animated-frame images into drawables
    // for Drawee views.
    Fresco.initialize(
      application, // 初始化 Fresco 全局单例。
      config, // 应用 OkHttp 和缓存配置。
      DraweeConfig.newBuilder()
        .addCustomDrawableFactory(SvgDrawableFactory()) // 添加自定义工厂。
        .addCustomDrawableFactory(AvifDrawableFactory()) // 添加自定义工厂。
        .addCustomDrawableFactory(AnimatedFrameDrawableFactory()) // 添加自定义工厂。
        .build() // 构建 DraweeConfig。
    )
    // Wraps whatever handler is already on the main thread; the isInitialized guard keeps it from
    // being wrapped twice after a successful init.
    this.catchMainError()
    UTSAndroidImpl.init()
    isInitialized = true

    // Published last, so code that reads these platform adapters while initEngine is still running
    // sees whatever was set before.
    UTSPlatform.platformAdapter = utsPlatformAdapter
    UniPlatform.platformAdapter = uniPlatformAdapter
    UniPlatform.errorAdapter = uniErrorAdapter
    UniPlatform.deviceAdapter = uniDeviceAdapter
    UniPlatform.networkAdapter = uniNetworkAdapter
    System.currentTimeMillis()
  }

  /**
   * 注册 uts 的 provider
   */
  fun registerProvider(application: Application) {
    // Reads BuildConfig.UTSRegisterProviders. An absent, non-string or empty value registers
    // nothing. An entry like {"service":"s","name":"n","class":"a.B"} is registered, while one
    // with an empty or missing field is skipped. Parse errors from fastjson are not caught in this
    // method.
    var json: String = ""
    try {
      val clazz = Class.forName("${application.packageName}.BuildConfig")
      val field = clazz.getField("UTSRegisterProviders")
      val value = field.get(null)
      if (value is String) {
        json = value
      }
    } catch (_: Exception) {
    }
    if (json.isEmpty()) {
      return
    }
    val providers = com.alibaba.fastjson.JSONArray.parseArray(json)
    if (providers == null || providers.isEmpty()) {
      return
    }
    for (i in 0 until providers.size) {
      val item = providers.getJSONObject(i)
      val service = item.getString("service")
      val name = item.getString("name")
      val clz = item.getString("class")
      if (service.isNullOrEmpty() || name.isNullOrEmpty() || clz.isNullOrEmpty()) {
        continue
      }
      UTSAndroid.registerProvider(service, name, clz)
    }
  }

  /**
   * An uncaught error on the main thread reaches the current app's onError listeners, then the
   * handler that was there before.
   */
  private fun catchMainError() {
    // The previous handler is captured before replacing it. runCatching keeps a failure in the
    // onError dispatch from stopping that handler from running.
    val mainThread = Looper.getMainLooper().thread
    val previous = mainThread.uncaughtExceptionHandler
    mainThread.setUncaughtExceptionHandler { thread, error ->
      runCatching { dispatchAppErrorEvent(error) }
      previous?.uncaughtException(thread, error)
    }
  }
}
