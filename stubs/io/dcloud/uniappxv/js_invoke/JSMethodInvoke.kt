// Stand-in for the script engine behind JSMethodInvoke: the closures that native code hands to
// scripts, and the global script functions that the runtime calls by name, done here against the
// runtime's own classes: getCurrentPages, getLaunchOptionsSync, findUniPageById, the app's event
// bus ($on, $once, $off, $emit), openDialogPage and closeDialogPage (which call back success or
// fail; the native side that called them runs complete). A script page object is a
// ScriptObject holding the page's _nativePageId.
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.DialogPage
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object JSMethodInvoke {
    /** A native function that scripts can call. */
    fun interface Closure {
        fun invoke(args: Array<Any?>): Any?
    }

    /** Turns the arguments a script passes into what a closure expects. */
    interface ClosureArgsConverter {
        fun convert(rawArgs: Array<Any?>): Array<Any?>
    }

    private class Listener(val callback: Any, val once: Boolean)

    /** A script object: its properties, and the handle native code holds it by. */
    class ScriptObject(properties: kotlin.collections.Map<String, Any?>) : HashMap<String, Any?>(properties), JSAble {
        // json bridge: each script object handed to native code has a handle of its own
        override var nativeHandle: Long = handles.incrementAndGet()
    }

    private val handles = AtomicLong()

    /** One app's script context: its registered closures and its event bus. */
    private class Scope {
        val closures = ConcurrentHashMap<Int, Any>()
        val converters = ConcurrentHashMap<Int, ClosureArgsConverter>()
        val ids = AtomicInteger(1)
        val events = ConcurrentHashMap<String, CopyOnWriteArrayList<Listener>>()
    }

    private val scopes = ConcurrentHashMap<Int, Scope>()

    private fun scope(appId: Int) = scopes.getOrPut(appId) { Scope() }

    private fun idOf(scope: Scope, target: Any): Int? = scope.closures.entries.firstOrNull { it.value === target }?.key

    /** The id under which scripts know fn; registered on first use. */
    fun getClosureId(appId: Int, fn: Any): Int {
        val scope = scope(appId)
        synchronized(scope) {
            idOf(scope, fn)?.let { return it }
            return scope.ids.getAndIncrement().also { scope.closures[it] = fn }
        }
    }

    fun setClosureArgsConverter(appId: Int, closureId: Int, converter: ClosureArgsConverter) {
        scope(appId).converters[closureId] = converter
    }

    fun getRegisteredClosure(appId: Int, closureId: Int): Any? = scope(appId).closures[closureId]

    /** Forgets a closure, by id or by itself. */
    fun release(appId: Int, target: Any) {
        val scope = scope(appId)
        val id = if (target is Number) target.toInt() else idOf(scope, target) ?: return
        scope.closures.remove(id)
        scope.converters.remove(id)
    }

    /** The handle of a script object. */
    fun extractJSObjectNativeHandle(value: Any?): Long? = (value as? JSAble)?.nativeHandle

    /** Handles here index no table, so there is nothing to free. */
    fun releaseJSObjectHandle(handle: Long) {
    }

    /** Script values reach Kotlin as they are. */
    fun normalizeResult(raw: Any?): Any? = raw

    /** Calls a Kotlin function with as many of args as it takes, null for the missing ones. */
    fun invokeKotlinFunction(fn: Function<*>, args: Array<Any?>): Any? {
        val method = fn.javaClass.methods.filter { it.name == "invoke" }.maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("not a function: ${fn.javaClass.name}")
        method.isAccessible = true
        return method.invoke(fn, *Array(method.parameterCount) { args.getOrNull(it) })
    }

    /** Calls the global script function `method` of the app's context. */
    fun invoke(appId: Int, method: String, vararg args: Any?): Any? {
        val app = HostEngine.findAppById(appId) ?: throw IllegalStateException("no app with runtime id $appId")
        val scope = scope(appId)
        // getLaunchOptionsSync always answers an empty query in this stub, whereas uni-app's
        // getLaunchOptionsSync gives the query the app was launched with.
        return when (method) {
            "getCurrentPages" -> app.pageManager.stack.map { pageObject(it) }.toTypedArray()
            "getLaunchOptionsSync" -> UTSJSONObject(mapOf(
                "path" to Bridge.launchPath(app),
                "query" to UTSJSONObject(),
                "appScheme" to app.lastUri?.scheme,
                "appLink" to (app.lastUri?.toString() ?: "")
            ))
            "findUniPageById" -> app.pageManager.pageMap[(args[0] as Number).toInt()]?.let { pageObject(it) }
            "\$on", "\$once" -> {
                scope.events.getOrPut(args[0] as String) { CopyOnWriteArrayList() }.add(Listener(args[1]!!, method == "\$once"))
                null
            }
            "\$off" -> {
                val listeners = scope.events[args[0] as String]
                val callback = args.getOrNull(1)
                if (callback == null) listeners?.clear() else listeners?.removeIf { it.callback === callback }
                null
            }
            "\$emit" -> {
                val listeners = scope.events[args[0] as String] ?: return null
                val eventArgs = args.drop(1).toTypedArray()
                for (listener in listeners) {
                    if (listener.once) listeners.remove(listener)
                    callScript(scope, listener.callback, eventArgs)
                }
                null
            }
            "openDialogPage" -> openDialogPage(app, scope, args[0] as kotlin.collections.Map<*, *>)
            "closeDialogPage" -> closeDialogPage(app, scope, args[0] as kotlin.collections.Map<*, *>)
            else -> throw IllegalArgumentException("$method is not defined")
        }
    }

    fun removeApp(appId: Int) {
        scopes.remove(appId)
    }

    private fun pageObject(page: Page) = ScriptObject(mapOf("_nativePageId" to page.pageId, "route" to page.pageUrl?.removePrefix("/")))

    /** Calls a closure or function that native code passed to a script, with its converter. */
    private fun callScript(scope: Scope, callback: Any?, args: Array<Any?>) {
        val converted = callback?.let { idOf(scope, it) }?.let { scope.converters[it] }?.convert(args) ?: args
        when (callback) {
            is Closure -> callback.invoke(converted)
            is Function<*> -> invokeKotlinFunction(callback, converted)
        }
    }

    private fun transition(options: kotlin.collections.Map<*, *>) =
        Map<String, Any?>(mapOf("animationType" to options["animationType"], "animationDuration" to options["animationDuration"]))

    private fun fail(scope: Scope, options: kotlin.collections.Map<*, *>, errMsg: String) {
        callScript(scope, options["fail"], arrayOf(mapOf("errMsg" to errMsg)))
    }

    /** Opens the page at url as a dialog over parentPage, else over the top page. */
    private fun openDialogPage(app: AppInstance, scope: Scope, options: kotlin.collections.Map<*, *>): Any? {
        val url = options["url"] as? String ?: return fail(scope, options, "openDialogPage: fail, url is required")
        val path = url.substringBefore('?').removePrefix("/")
        val owner = options["parentPage"] as? Page ?: app.pageManager.stack.lastOrNull()
            ?: return fail(scope, options, "openDialogPage: fail, no page to open over")
        val dialog = Bridge.createPage(app, path, owner, url.substringAfter('?', ""))
            ?: return fail(scope, options, "openDialogPage: fail, page `$path` is not found")
        // json bridge: module calls may come from a worker thread; the page stack works on the UI thread
        ThreadManager.runOnUI {
            app.pageManager.pushPage(dialog, transition(options)) {
                callScript(scope, options["success"], arrayOf(mapOf("errMsg" to "openDialogPage:ok")))
            }
        }
        return pageObject(dialog)
    }

    /** Closes dialogPage, else the newest dialog of the top page. */
    private fun closeDialogPage(app: AppInstance, scope: Scope, options: kotlin.collections.Map<*, *>): Any? {
        val dialog = options["dialogPage"] as? DialogPage ?: app.pageManager.topPage() as? DialogPage
            ?: return fail(scope, options, "closeDialogPage: fail, no dialog page")
        ThreadManager.runOnUI {
            app.pageManager.popPage(dialog, transition(options)) {
                callScript(scope, options["success"], arrayOf(mapOf("errMsg" to "closeDialogPage:ok")))
            }
        }
        return null
    }
}
