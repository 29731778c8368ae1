/*
 * Creates the rich text view from a native-backed class found only by reflection. The shared
 * library is loaded first. Then the view is instantiated, and its reflective handles, with those
 * of its style config class, are looked up once and passed to a RichTextViewWrapper. Any failure
 * is logged with its unwrapped cause and becomes a null result, which callers must handle.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.utils.UniLog
import java.lang.reflect.InvocationTargetException

object RichTextFactory {
    fun createRichTextView(context: Context): RichTextViewWrapper? {
        return try {
            // When the native library can't be loaded, this returns null before any reflection
            // runs; loadRichTextLibrary has already logged the failure.
            if (!loadRichTextLibrary()) return null
            val richTextViewClass = Class.forName("io.dcloud.uniapp.richtext.RichTextView")
            val view = richTextViewClass
                .getConstructor(Context::class.java)
                .newInstance(context) as View
            val styleConfigClass = Class.forName("io.dcloud.uniapp.richtext.RichTextStyleConfig")
            val updateStyleMethod = richTextViewClass.getMethod("getRichTextStyleConfig")
            val setStyleConfigMethod = richTextViewClass.getMethod("setRichTextStyleConfig", styleConfigClass)
            // Picks the first public copy method that returns the config class and takes at least
            // 24 parameters; if none matches, this and the component getters below stay null.
            val styleConfigCopyMethod = styleConfigClass.methods.firstOrNull {
                it.name == "copy" && it.returnType == styleConfigClass && it.parameterTypes.size >= 24
            }?.apply {
                isAccessible = true
            }
            // One componentN getter per copy parameter, numbered from 1, so a copy with 25
            // parameters needs component1 through component25; a missing getter throws and fails
            // the whole creation.
            val styleConfigComponentMethods = styleConfigCopyMethod?.parameterTypes?.indices
                ?.map { index ->
                    styleConfigClass.getMethod("component${index + 1}").apply {
                        isAccessible = true
                    }
                }
                ?.toTypedArray()
            // Non-null only when copy takes more than 24 parameters and getUseBusinessHtmlDefaults
            // exists; only that presence, as a Boolean, reaches the wrapper.
            val styleConfigFormatterMethod = styleConfigCopyMethod
                ?.takeIf { it.parameterTypes.size > 24 }
                ?.takeIf { runCatching { styleConfigClass.getMethod("getUseBusinessHtmlDefaults") }.isSuccess }
            // Both private fields are optional: a missing field becomes null instead of failing
            // creation.
            val engineField = runCatching {
                richTextViewClass.getDeclaredField("engine").apply { isAccessible = true }
            }.getOrNull()
            val selectionGestureActiveField = runCatching {
                richTextViewClass.getDeclaredField("selectionGestureActive").apply { isAccessible = true }
            }.getOrNull()
            RichTextViewWrapper(
                view = view,
                viewClass = richTextViewClass,
                nativeEngineGetter = updateStyleMethod,
                engineSetter = setStyleConfigMethod,
                engineFactory = styleConfigCopyMethod,
                engineArgGetters = styleConfigComponentMethods,
                legacyArgIndex = styleConfigFormatterMethod != null,
                stateField = engineField,
                boolField = selectionGestureActiveField,
            )
        } catch (throwable: Throwable) {
            // Walks down nested InvocationTargetException wrappers to the innermost target, so the
            // log shows the underlying error instead of the reflection wrapper.
            val cause = generateSequence(throwable) { current ->
                (current as? InvocationTargetException)?.targetException
            }.last()
            UniLog.e("UniRichText", "Create RichTextView failed; check richtext-release.aar is packaged", cause)
            null
        }
    }

    fun loadRichTextLibrary(): Boolean {
        return try {
            System.loadLibrary("richtext")
            true
        } catch (throwable: Throwable) {
            // Same unwrapping as above; a throwable that is not an InvocationTargetException is
            // logged as is.
            val cause = generateSequence(throwable) { current ->
                (current as? InvocationTargetException)?.targetException
            }.last()
            UniLog.e("UniRichText", "Load librichtext.so failed; check richtext-release.aar contains the current ABI", cause)
            false
        }
    }
}
