/*
 * Drives a rich-text view whose API is reached only through reflection, using the methods and
 * fields passed to the constructor plus methods looked up by name on viewClass. Construction
 * caches the view's native engine, registers an attach-state listener and asks the view to release
 * its engine on detach; close later calls the view's own close once it is detached. applyOptions
 * rebuilds the engine: it reads every argument from the current engine, replaces the chosen slots
 * and installs the engine the factory returns. Callbacks and the image loader are bridged with
 * java.lang.reflect.Proxy objects built for the view's listener and loader interfaces. Most
 * reflection failures are caught and ignored, leaving the view unchanged.
 */
package io.dcloud.uniappxv

import android.view.View
import io.dcloud.uniapp.richtext.RichTextImageLoader
import io.dcloud.uniapp.richtext.RichTextImageTarget
import io.dcloud.uniappxv.utils.UniLog
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class RichTextViewWrapper(
    val view: View,
    val viewClass: Class<*>,
    val nativeEngineGetter: Method?,
    val engineSetter: Method?,
    val engineFactory: Method?,
    val engineArgGetters: Array<Method>?,
    val legacyArgIndex: Boolean,
    val stateField: Field?,
    val boolField: Field?,
) {
    /**
     * The engine is read once here; invokeBooleanSetter and applyOptions replace it later.
     */
    var engine: Any? = nativeEngineGetter?.let { ReflectionHelper.invokeSafely(it, view) }
    /**
     * close calls the view's close only while this is false.
     */
    var attached = view.isAttachedToWindow
    /**
     * Set by close so that the view's close runs at most once.
     */
    var closed = false
    val attachListener = RichTextAttachStateListener(this)

    init {
        view.addOnAttachStateChangeListener(attachListener)
        ReflectionHelper.invokeMethod(viewClass, view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType, true)
    }

    fun setHtml(html: String) {
        val result = runCatching {
            viewClass.getMethod("setHtml", String::class.java).invoke(view, html)
        }
        // Failures are logged, not rethrown; the InvocationTargetException wrappers are peeled off
        // so that the innermost cause is the one logged.
        result.onFailure { throwable ->
            val cause = generateSequence(throwable) { current ->
                if (current is InvocationTargetException) current.targetException else null
            }.last()
            UniLog.e("UniRichText", "RichTextView.setHtml failed; check richtext-release.aar native library compatibility", cause)
        }
    }

    fun close() {
        view.removeOnAttachStateChangeListener(attachListener)
        // While the view is still attached, close only drops the listener.
        if (!attached && !closed) {
            closed = true
            view.removeOnAttachStateChangeListener(attachListener)
            ReflectionHelper.invokeMethod(viewClass, view, "close")
        }
    }

    /**
     * Returns false when the field is absent, cannot be read or does not hold a Boolean.
     */
    fun isEngineFlagSet(): Boolean = (boolField?.let { runCatching { it.get(view) }.getOrNull() } as? Boolean) == true

    fun applyOptions(
        stringValues: Array<String>? = null,
        maxHeight: Float? = null,
        responsiveLineThreshold: Float? = null,
        enableFullScroll: Boolean? = null,
        maxNode: Long? = null,
        maxSpan: Long? = null,
        showDataURLImages: Boolean? = null,
        enableCopy: Boolean? = null,
        enableMarkdown: Boolean? = null,
    ) {
        // The factory, argument getters and setter must all be present, and an engine must be
        // cached or readable from the view; otherwise nothing changes.
        val factory = engineFactory ?: return
        val argGetters = engineArgGetters ?: return
        val setter = engineSetter ?: return
        val currentEngine = engine ?: nativeEngineGetter?.let { ReflectionHelper.invokeSafely(it, view) }
        if (currentEngine == null) return

        // Every argument starts as the current engine's own value from the matching getter, so
        // slots not written below (for example 1 and 5) are carried over unchanged.
        val args = Array(argGetters.size) { argIndex -> ReflectionHelper.invokeSafely(argGetters[argIndex], currentEngine) }
        stringValues?.let { args[0] = it }
        maxHeight?.let { args[2] = it }
        responsiveLineThreshold?.let { args[3] = it }
        enableFullScroll?.let { args[4] = it }
        // From slot 6 on, positions move up by one when legacyArgIndex is set.
        maxNode?.let { args[if (legacyArgIndex) 7 else 6] = it }
        // With legacyArgIndex the highest slot written is 24, so argGetters must then have at
        // least 25 entries for enableMarkdown to be set.
        maxSpan?.let { args[if (legacyArgIndex) 8 else 7] = it }
        showDataURLImages?.let { args[if (legacyArgIndex) 22 else 21] = it }
        enableCopy?.let { args[if (legacyArgIndex) 23 else 22] = it }
        enableMarkdown?.let { args[if (legacyArgIndex) 24 else 23] = it }

        // The factory is invoked on the current engine; if it throws or returns null, the call
        // ends without touching the view.
        val newEngine = runCatching { factory.invoke(currentEngine, *args) }.getOrNull() ?: return
        runCatching {
            setter.invoke(view, newEngine)
            // The cached engine is replaced only after the setter succeeds.
            engine = newEngine
        }
    }

    fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
        // The view receives the listener's Boolean result, with the first argument's string form
        // as the url; a null listener passes null to the setter instead.
        registerCallback("setOnLinkClickListener", "io.dcloud.uniapp.richtext.RichTextViewLinkClickListener", listener) { _, args ->
            val url = args?.firstOrNull()?.toString().orEmpty()
            listener?.invoke(url) ?: false
        }
    }

    fun setOnImageClickListener(listener: ((String) -> Unit)?) {
        registerCallback("setOnImageClickListener", "io.dcloud.uniapp.richtext.RichTextViewImageClickListener", listener) { _, args ->
            val url = args?.firstOrNull()?.toString().orEmpty()
            listener?.invoke(url)
            null
        }
    }

    /**
     * Prefers the view's single clearHostCallbacksForDestroy; if that method is missing or throws,
     * the three listeners are cleared one by one.
     */
    fun clearHostCallbacks() {
        val cleared = runCatching {
            viewClass.getMethod("clearHostCallbacksForDestroy").invoke(view)
        }.isSuccess
        if (cleared) return

        setOnHeightChangedListener(null)
        setOnImageClickListener(null)
        setOnLinkClickListener(null)
    }

    fun setOnHeightChangedListener(listener: ((Int) -> Unit)?) {
        registerCallback("setOnHeightChangedListener", "io.dcloud.uniapp.richtext.RichTextViewHeightChangedListener", listener) { _, args ->
            val height = args?.firstOrNull()?.let { (it as? Number)?.toInt() ?: 0 } ?: 0
            listener?.invoke(height)
            null
        }
    }

    /**
     * A null provider installs null on the view. Otherwise the proxy casts the provider to
     * ImageLoader and, for each load call with a non-null target, passes the url and the target
     * wrapped in ImageLoadTarget. load and any other unknown method return null.
     */
    fun setImageLoader(provider: ImageLoaderProvider?) {
        val loaderClass = RichTextImageLoader::class.java
        val targetClass = RichTextImageTarget::class.java
        val proxy = provider?.let { current ->
            Proxy.newProxyInstance(
                loaderClass.classLoader,
                arrayOf(loaderClass),
            ) { proxyInstance, method, args ->
                when {
                    method.name == "toString" && method.parameterTypes.isEmpty() -> "UniRichTextImageLoaderProxy"
                    method.name == "hashCode" && method.parameterTypes.isEmpty() -> System.identityHashCode(proxyInstance)
                    method.name == "equals" && method.parameterTypes.size == 1 && method.parameterTypes[0] == Any::class.java -> proxyInstance === args?.firstOrNull()
                    method.name == "load" -> {
                        val url = args?.getOrNull(0)?.toString().orEmpty()
                        args?.getOrNull(1)?.let { target ->
                            (current as ImageLoader).load(url, ImageLoadTarget(target, targetClass))
                        }
                        null
                    }

                    else -> null
                }
            }
        }
        runCatching { viewClass.getMethod("setImageLoader", loaderClass).invoke(view, proxy) }
    }

    /**
     * Returns whether the named setter was found and ran. After success, the engine is read again,
     * and the old one is kept if the getter is absent or returns null.
     */
    fun invokeBooleanSetter(name: String, value: Boolean): Boolean {
        val result = runCatching { viewClass.getMethod(name, Boolean::class.javaPrimitiveType).invoke(view, value) }
        if (result.isSuccess) {
            engine = nativeEngineGetter?.let { ReflectionHelper.invokeSafely(it, view) } ?: engine
        }
        return result.isSuccess
    }

    fun registerCallback(
        setterName: String,
        listenerClassName: String,
        listener: Function1<*, *>?,
        handler: (Method, Array<out Any?>?) -> Any?,
    ) {
        // If the listener interface cannot be loaded, the view is left untouched.
        val listenerClass = runCatching { Class.forName(listenerClassName) }.getOrNull() ?: return
        val callback = listener?.let {
            // Object methods are answered by the proxy itself; all others go to the handler.
            Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxyInstance, method, args ->
                when {
                    method.name == "toString" && method.parameterTypes.isEmpty() -> "UniRichTextCallbackProxy(${listenerClass.simpleName})"
                    method.name == "hashCode" && method.parameterTypes.isEmpty() -> System.identityHashCode(proxyInstance)
                    method.name == "equals" && method.parameterTypes.size == 1 && method.parameterTypes[0] == Any::class.java ->
                        proxyInstance === args?.firstOrNull()
                    else -> handler(method, args)
                }
            }
        }
        // A missing setter or a failing call is swallowed.
        runCatching {
            viewClass.getMethod(setterName, listenerClass).invoke(view, callback)
        }
    }

    /**
     * Forwards its nine values in order to the instance applyOptions, so each goes to the
     * parameter in the same position there. fontFamily goes to slot 0, fontSize to slot 2,
     * lineHeight to slot 3 and lineHeightIsRatio to slot 4, and the last five go to the slots used
     * by maxNode through enableMarkdown.
     */
    companion object {
        /** The options by their meaning, each in its slot of the holder's style config. */
        fun applyOptions(
            holder: RichTextViewWrapper,
            fontFamily: Array<String>? = null,
            fontSize: Float? = null,
            lineHeight: Float? = null,
            lineHeightIsRatio: Boolean? = null,
            defaultTextColor: Long? = null,
            richTextBackgroundColor: Long? = null,
            richTextFirstLineIndentEnabled: Boolean? = null,
            richTextThemeEnabled: Boolean? = null,
            darkThemeEnabled: Boolean? = null,
        ) = holder.applyOptions(fontFamily, fontSize, lineHeight, lineHeightIsRatio, defaultTextColor, richTextBackgroundColor,
            richTextFirstLineIndentEnabled, richTextThemeEnabled, darkThemeEnabled)
    }
}
