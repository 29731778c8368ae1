/*
 * Wraps Java reflection so callers can call a static method or build an object by class name
 * without handling exceptions themselves. Every failure is logged through UniLog and swallowed:
 * invokeStatic returns nothing either way, and newInstance returns null.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.UniLog

object ReflectionUtils {
    fun invokeStatic(className: String, methodName: String, parameterTypes: Array<Class<*>?>, args: Array<Any?>) {
        var message: String?
        try {
            val method = Class.forName(className).getMethod(methodName, *parameterTypes)
            // Set to null only after the lookup succeeds, and every catch branch overwrites it, so
            // a non-null message always means the call failed.
            message = null
            method.setAccessible(true)
            method.invoke(null, *args)
        } catch (e: java.lang.ClassNotFoundException) {
            message = "ClassNotFoundException"
        } catch (e: java.lang.NoSuchMethodException) {
            message = "NoSuchMethodException"
        } catch (e: Exception) {
            // A failure inside the invoked method arrives wrapped, with the reason in its cause.
            message = e.message ?: (e.cause ?: e).toString()
        }
        // Failures of a method named getJsContent are never logged, whatever class it belongs to.
        if (message != null && "getJsContent" != methodName) {
            UniLog.i("ReflectionUtils", "$message $className $methodName")
        }
    }

    fun newInstance(className: String, parameterTypes: Array<Class<*>?>, args: Array<Any?>): Any? {
        try {
            val cls = Class.forName(className)
            val c = cls.getConstructor(*parameterTypes)
            return c.newInstance(*args)
        } catch (e: Exception) {
            UniLog.i("ReflectionUtils", e.toString())
        } catch (e: Throwable) {
            UniLog.i("ReflectionUtils", e.toString())
        }
        return null
    }
}
