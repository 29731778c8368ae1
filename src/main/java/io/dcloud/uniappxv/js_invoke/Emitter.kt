/*
 * Registers, removes and fires events on the JS event bus of the active app through its $on,
 * $once, $off and $emit methods. Each call resolves the app id from HostEngine.currentApp,
 * throwing IllegalStateException when there is none, and rejects a blank event name with
 * IllegalArgumentException. on and once return a closure id that off accepts later. Both install a
 * converter on that id that turns JSAble arguments into UTSJSONObject before the callback runs.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSJSONObject

public object Emitter{
    public fun on(eventName: String, callback: Function<*>): Number {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = HostEngine.currentApp?.runtimeId
            ?: throw IllegalStateException("Emitter requires an active UniApp to resolve appId")
        // The id is taken first so the converter can be attached to it; if a later step throws,
        // the registration is released and the error rethrown.
        val id = JSMethodInvoke.getClosureId(appId, callback)
        try{
            JSMethodInvoke.setClosureArgsConverter(appId,id,object : JSMethodInvoke.ClosureArgsConverter {
                  override fun convert(rawArgs: Array<Any?>): Array<Any?> {
                      return normalizeEmitterCallbackArgs(rawArgs)
                  }
              }
            );
            JSMethodInvoke.invoke(appId, "\$on", eventName, callback);
            return id;
        }catch (e: Throwable) {
            JSMethodInvoke.release(appId, callback);
            throw e;
        }
    }

    public fun once(eventName: String, callback: Function<*>): Number {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = HostEngine.currentApp?.runtimeId
            ?: throw IllegalStateException("Emitter requires an active UniApp to resolve appId")
        lateinit var wrapper: JSMethodInvoke.Closure;
        // The wrapper releases itself after its first call, even if the callback throws; lateinit
        // lets the lambda refer to its own wrapper.
        wrapper = JSMethodInvoke.Closure { args ->
            try {
                invokeFunction(callback, args)
            } finally {
                JSMethodInvoke.release(appId, wrapper)
            }
        }
        // The registered object is the wrapper, not callback, so off must be given this id to
        // remove a once listener.
        val id = JSMethodInvoke.getClosureId(appId,wrapper);
        try {
            JSMethodInvoke.setClosureArgsConverter(appId,id,object : JSMethodInvoke.ClosureArgsConverter {
                      override fun convert(rawArgs: Array<Any?>): Array<Any?> {
                          return normalizeEmitterCallbackArgs(rawArgs)
                      }
                  }
            );

            JSMethodInvoke.invoke(appId, "\$once", eventName, wrapper);
            return id;
        } catch (e: Throwable) {
            JSMethodInvoke.release(appId, wrapper)
            throw e;
        }
    }

    public fun off(eventName: String, callback: Any? = null) {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = HostEngine.currentApp?.runtimeId
            ?: throw IllegalStateException("Emitter requires an active UniApp to resolve appId")
        // Without a callback every listener of the event is removed.
        if (callback == null) {
            JSMethodInvoke.invoke(appId, "\$off", eventName)
            return
        }
        when (callback) {
            is Number -> {
                // An id with no registered closure returns quietly; otherwise the closure is
                // removed in JS, then released by its id.
                val closureId = callback.toInt()
                val closure = JSMethodInvoke.getRegisteredClosure(appId, closureId)
                if (closure == null) {
                    return
                }
                JSMethodInvoke.invoke(appId, "\$off", eventName, closure)
                JSMethodInvoke.release(appId, closureId)
            }
            is JSMethodInvoke.Closure,
            is Function<*> -> {
                JSMethodInvoke.invoke(appId, "\$off", eventName, callback)
                JSMethodInvoke.release(appId, callback)
            }
            else -> throw IllegalArgumentException(
                "Unsupported emitter callback type: ${callback::class.java.name}"
            )
        }
    }
    
    public fun emit(eventName: String, vararg  spreadArgs: Any?) {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = HostEngine.currentApp?.runtimeId
            ?: throw IllegalStateException("Emitter requires an active UniApp to resolve appId")
        JSMethodInvoke.invoke(appId, "\$emit", eventName, *spreadArgs)
    }

    // 通过反射调用参数最多的 invoke，缺少的参数补 null
    private fun invokeFunction(function: Function<*>, rawArgs: Array<Any?>): Any? {
        // Picks the invoke overload with the most parameters: a two-parameter function given one
        // argument a is called with (a, null), and extra arguments are dropped.
        val method = function.javaClass.methods
            .filter { it.name == "invoke" }
            .maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("Unsupported Kotlin function type: ${function.javaClass.name}")
        method.isAccessible = true
        val parameterCount = method.parameterCount
        val args = Array(parameterCount) { index -> rawArgs.getOrNull(index) }
        return method.invoke(function, *args)
    }

    /**
     * Each JSAble becomes a UTSJSONObject built from the map of a ProxyJSAble over its native
     * handle; other values pass through in place.
     */
    private fun normalizeEmitterCallbackArgs(rawArgs: Array<Any?>): Array<Any?> =
        Array(rawArgs.size) { index ->
            when (val value = rawArgs[index]) {
                is JSAble -> UTSJSONObject(ProxyJSAble(value.nativeHandle).toMap())
                else -> value
            }
        }
}
