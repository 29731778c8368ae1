// Stand-in for the script runtime library's UTSAndroid facade, IUniActivityCallback, UTSAndroidHookProxy and registerProvider: written from their callers in this project.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/** Marker for the activity callbacks that script modules register through UTSAndroid. */
interface IUniActivityCallback

/** A class listed in the app's hook list: created at start-up and told the application. */
interface UTSAndroidHookProxy {
    fun onCreate(app: Application)
}

/**
 * What script modules call on Android. Host-side members forward to the IUTSAndroid the host
 * installs with setUtsAndroid; the rest are done here.
 */
object UTSAndroid {
    @Volatile
    private var host: IUTSAndroid? = null

    private val dispatchers = ConcurrentHashMap<String, Dispatcher>()

    /** service -> (provider name -> class name) */
    private val providers = ConcurrentHashMap<String, MutableMap<String, String>>()

    fun setUtsAndroid(impl: IUTSAndroid) {
        host = impl
    }

    /** The script's typeof: "number", "string", "boolean", "function" or "object" (null too). */
    fun `typeof`(value: Any?): String = when (value) {
        is Number -> "number"
        is String, is Char -> "string"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    /** The current top activity, or null before the host is installed or with no activity. */
    fun getUniActivity(): Activity? = host?.getUniActivity()

    /** Registers an activity callback with the host, tied to no page. */
    fun onActivityCallback(callback: IUniActivityCallback) {
        host?.registerActivityCallback(callback, null)
    }

    fun offActivityCallback(callback: IUniActivityCallback) {
        host?.unRegisterActivityCallback(callback)
    }

    /** "main" (or null) posts to the main looper; any other name gets its own background thread. */
    fun getDispatcher(name: String? = null): Dispatcher {
        val key = name ?: "main"
        return dispatchers.getOrPut(key) {
            val looper = if (key == "main") Looper.getMainLooper() else HandlerThread("uts-$key").apply { start() }.looper
            Dispatcher(Handler(looper))
        }
    }

    /** Records the class that provides `name` for `service`; a later registration of the same pair wins. */
    fun registerProvider(service: String, name: String, className: String) {
        providers.getOrPut(service) { ConcurrentHashMap() }[name] = className
    }

    class Dispatcher(private val handler: Handler) {
        /** Runs block(param) later on this dispatcher's thread, never inline. */
        fun async(block: (Any?) -> Unit, param: Any? = null) {
            handler.post { block(param) }
        }
    }
}

fun registerProvider(service: String, name: String, className: String) {
    UTSAndroid.registerProvider(service, name, className)
}
