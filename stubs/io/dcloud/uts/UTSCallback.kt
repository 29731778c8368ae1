// Stand-in for the script runtime library's UTSCallback and UniCallbackWrapper: written from their callers in this project.
package io.dcloud.uts

/**
 * A script function handed to native code. The engine side supplies invoke; fnJS caches the
 * Kotlin lambda a module builds around it, so later calls reuse that lambda.
 */
abstract class UTSCallback {
    open var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}

/**
 * The handle returned for a registered listener: holds the callback and its event type. Once
 * isValid is set to false the handle no longer calls the callback.
 */
open class UniCallbackWrapper(private val callback: (Nothing) -> Any?, private val type: String) {
    @get:JvmName("getIsValid")
    var isValid: Boolean = true

    fun isValid(): Boolean = isValid

    /** Calls the callback with the event and returns its result; null once invalid. */
    @Suppress("UNCHECKED_CAST")
    open operator fun invoke(event: Any?): Any? =
        if (isValid) (callback as (Any?) -> Any?).invoke(event) else null
}
