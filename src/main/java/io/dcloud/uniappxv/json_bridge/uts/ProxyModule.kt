/*
 * Runs one bridge call by reflection. Each entry point builds a ParamConvertContext and a fresh
 * Converter, then call() finds the static function on the module's IndexKt facade. It converts
 * each JSON argument to its declared parameter type, invokes the function, and the result is
 * wrapped in a ReturnResult. The Converter counts the callbacks it creates, which tells
 * invokeAsync whether the reply channel may be freed along with the return. Conversion failures
 * surface as IllegalArgumentException naming the argument, while exceptions from the module
 * function propagate as thrown.
 */
package io.dcloud.uniappxv.json_bridge.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.js_invoke.ProxyJSAble
import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uniappxv.json_bridge.core.BridgeArrayBufferIdRegistry
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.math.BigDecimal
import java.nio.ByteBuffer
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType

/**
 * Calls a script module's function for the JSON bridge.
 *
 * The call, as the script sends it:
 *   {"module": "DCloudUniDialogPage", "function": "openDialogPageByJs", "arguments": [arg, ...], "keepAlive": false}
 * `module` names the package uts.sdk.modules.<module>, `function` a top-level function of its Index.kt.
 * Each arg is JSON converted to the parameter's type: an object to the option class (its properties
 * by name, converted the same way; other keys stay in a UTSJSONObject's map); where the parameter
 * or property is a UTSCallback, the arg is the callback's id; {"__uni_type":"Arraybuffer","value":id}
 * is the buffer passed under that id, {"__uni_type":"JSAble","value":"<handle>"} the page holding
 * that handle, else a ProxyJSAble of it.
 * Replies through the reply callback: {type: "callback", id, arguments: [...], keepAlive} for each
 * callback call, and for invokeAsync the {type: "return", value} at the end.
 */
class ProxyModule {
    /**
     * Returns the ReturnResult object itself, not its JSON map; callbacks among the arguments
     * still reply through replyCallback.
     */
    suspend fun invokeSync(options: JSONObject?, replyCallback: JSCallback?, buffers: Map<Int, ByteBuffer>?): Any? =
        ReturnResult(call(options, Converter(context(options, replyCallback, buffers))))

    /** The return is the last reply unless callbacks were passed, which may answer later. */
    suspend fun invokeAsync(options: JSONObject?, replyCallback: JSCallback?, buffers: Map<Int, ByteBuffer>?) {
        val converter = Converter(context(options, replyCallback, buffers))
        val reply = ReturnResult(call(options, converter)).toJSON()
        // With no callback among the arguments nothing can reply after the return, so an owner
        // frees its script end with it; otherwise the channel stays open and the return goes out
        // as a plain invoke.
        if (converter.callbacks == 0 && replyCallback is NativeCallbackOwner) {
            replyCallback.invokeTerminal(reply)
        } else {
            replyCallback?.invoke(reply)
        }
    }

    /**
     * When there are no options at all, keepAlive is false; the value is copied into every
     * callback reply.
     */
    private fun context(options: JSONObject?, replyCallback: JSCallback?, buffers: Map<Int, ByteBuffer>?) =
        ParamConvertContext(replyCallback, options?.getBooleanValue("keepAlive") ?: false, buffers)

    private fun call(options: JSONObject?, converter: Converter): Any? {
        if (options == null) throw IllegalArgumentException("no call in the options")
        val module = options.getString("module")
        val function = options.getString("function")
        // Top-level functions of a module compile to static methods of IndexKt in its package,
        // e.g. module DCloudUniDialogPage looks up uts.sdk.modules.DCloudUniDialogPage.IndexKt.
        val facade = try {
            Class.forName("uts.sdk.modules.$module.IndexKt")
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException("module `$module` is not found")
        }
        // The first public static method with that name is taken; overloads are not told apart by
        // argument count or types.
        val method = facade.methods.firstOrNull { it.name == function && Modifier.isStatic(it.modifiers) }
            ?: throw IllegalArgumentException("function `$module.$function` is not found")
        val arguments = options.getJSONArray("arguments") ?: JSONArray()
        val parameters = method.genericParameterTypes
        // One value per declared parameter: missing trailing arguments become null, which fails
        // for primitive parameters, and extra arguments are ignored.
        val converted = Array(parameters.size) { i ->
            try {
                converter.convert(arguments.getOrNull(i), parameters[i])
            } catch (e: IllegalArgumentException) {
                // Adds the 1-based position, e.g. a bad second argument to M.f reads "argument 2
                // of M.f: ...".
                throw IllegalArgumentException("argument ${i + 1} of $module.$function: ${e.message}")
            }
        }
        return try {
            method.invoke(null, *converted)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * One instance per call; callbacks counts the callback arguments it has created.
     */
    private class Converter(val context: ParamConvertContext) {
        var callbacks = 0

        fun convert(value: Any?, type: Type): Any? {
            val raw = rawClass(type)
            // Null passes for any reference type but cannot fill a primitive parameter.
            if (value == null) {
                if (raw.isPrimitive) throw IllegalArgumentException("null is not a ${raw.simpleName}")
                return null
            }
            // Checked before any other conversion, so a callback id is never treated as a plain
            // number or string value.
            if (UTSCallback::class.java.isAssignableFrom(raw)) return callback(value)
            val result = when {
                value is JSONObject && value["__uni_type"] == "Arraybuffer" -> buffer(value)
                value is JSONObject && value["__uni_type"] == "JSAble" -> jsAble(value)
                // Targets that accept a UTSJSONObject, Any included, get one whose values are
                // converted untyped, so nested objects become UTSJSONObjects and nested arrays
                // UTSArrays.
                value is JSONObject && raw.isAssignableFrom(UTSJSONObject::class.java) ->
                    UTSJSONObject().also { obj -> value.forEach { (key, item) -> obj[key] = convert(item, Any::class.java) } }
                value is JSONObject -> bean(value, raw)
                // Elements convert to the first type argument of a parameterized target, else to
                // Any.
                value is JSONArray -> UTSArray<Any?>().also { array -> value.forEach { array.add(convert(it, elementType(type))) } }
                value is Number -> number(value, raw)
                else -> value
            }
            // javaObjectType boxes primitives, so an Integer result passes an int parameter; a
            // String "abc" for a Double parameter fails here with "String abc is not a Double".
            if (!raw.kotlin.javaObjectType.isInstance(result)) {
                throw IllegalArgumentException("${value.javaClass.simpleName} $value is not a ${raw.simpleName}")
            }
            return result
        }

        private fun callback(id: Any): UTSCallback {
            // Only numbers and strings serve as ids; the id goes back unchanged in each reply.
            if (id !is Number && id !is String) throw IllegalArgumentException("$id is not a callback id")
            callbacks++
            return object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? {
                    // Each call sends its arguments as a list; the native caller always gets null
                    // back.
                    context.replyCallback?.invoke(linkedMapOf(
                        "type" to "callback", "id" to id, "arguments" to args.toList(), "keepAlive" to context.keepAlive))
                    return null
                }
            }
        }

        private fun buffer(tag: JSONObject): ArrayBuffer {
            // A non-numeric value, or an id absent from this call's buffers, fails; the new buffer
            // is registered under the id it came with.
            val id = (tag["value"] as? Number)?.toInt()
            val bytes = id?.let { context.buffers?.get(it) } ?: throw IllegalArgumentException("no array buffer ${tag["value"]}")
            return ArrayBuffer(bytes).also { BridgeArrayBufferIdRegistry.register(it, id) }
        }

        private fun jsAble(tag: JSONObject): Any {
            // The handle is the value's string parsed as a Long; zero or an unparsable value is
            // rejected.
            val handle = tag["value"]?.toString()?.toLongOrNull()?.takeIf { it != 0L }
                ?: throw IllegalArgumentException("no JSAble handle in $tag")
            // A page of the current app with a matching nativeHandle is returned itself; any other
            // handle gets a new ProxyJSAble wrapper.
            return HostEngine.currentApp?.pageManager?.pageMap?.values?.firstOrNull { it.nativeHandle == handle }
                ?: ProxyJSAble(handle)
        }

        /** Constructor parameters by name first, then the other keys into properties. */
        private fun bean(json: JSONObject, raw: Class<*>): Any {
            val kClass = raw.kotlin
            val constructor = kClass.primaryConstructor
                ?: throw IllegalArgumentException("an object is not a ${raw.simpleName}")
            // Takes the parameters present in the JSON plus every non-optional one; absent
            // optional ones keep their defaults.
            val args = constructor.parameters.filter { json.containsKey(it.name) || !it.isOptional }.associateWith {
                // An absent non-optional parameter is passed as null when its type is nullable and
                // is an error otherwise.
                if (!json.containsKey(it.name) && !it.type.isMarkedNullable) throw IllegalArgumentException("`${it.name}` is required")
                convert(json[it.name], it.type.javaType)
            }
            val instance = constructor.callBy(args)
            // Keys not used by the constructor set a mutable property of that name, else go into
            // the map of a UTSJSONObject instance; keys that match neither are dropped.
            for ((key, item) in json) {
                if (constructor.parameters.any { it.name == key }) continue
                val property = kClass.memberProperties.firstOrNull { it.name == key }
                if (property is KMutableProperty1<*, *>) {
                    property.setter.call(instance, convert(item, property.returnType.javaType))
                } else if (instance is UTSJSONObject) {
                    instance[key] = convert(item, Any::class.java)
                }
            }
            return instance
        }

        /**
         * Converts to the target's boxed numeric type, e.g. 3.7 for an Int parameter becomes 3;
         * other targets keep the number, except that a BigDecimal becomes a Double.
         */
        private fun number(value: Number, raw: Class<*>): Any = when (raw.kotlin.javaObjectType) {
            Int::class.javaObjectType -> value.toInt()
            Long::class.javaObjectType -> value.toLong()
            Double::class.javaObjectType -> value.toDouble()
            Float::class.javaObjectType -> value.toFloat()
            else -> if (value is BigDecimal) value.toDouble() else value
        }

        /**
         * The raw type of a parameterization, the first upper bound of a wildcard or type
         * variable, and Any for any other type.
         */
        private fun rawClass(type: Type): Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> rawClass(type.rawType)
            is WildcardType -> rawClass(type.upperBounds[0])
            is TypeVariable<*> -> rawClass(type.bounds[0])
            else -> Any::class.java
        }

        private fun elementType(type: Type): Type =
            (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: Any::class.java
    }
}
