/*
 * Opens and closes dialog pages by passing the caller's options to the JS runtime of the owning
 * app and mapping the returned page back to a native ActivityHolder. Both entry points follow the
 * same steps. They copy the options into a mutable map and swap its success, fail and complete
 * entries for closures from bindCallbacks. They give a page holder without a native handle one,
 * call the JS method, and release the closures in a finally block. The shared DialogCallbackState
 * lets the Kotlin side skip its own fail report once JS has already called success or fail.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.ActivityHolder
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.resolveUTSKeyIterator

/**
 * Keys read from a returned page object to find its page id; the native key is tried first and the
 * plain one is the fallback.
 */
private const val NATIVE_PAGE_ID_KEY = "_nativePageId"
private const val PAGE_ID_KEY = "pageId"

/**
 * Returns the holder of the opened dialog page, or null when no app is found, the JS call throws,
 * or the reply matches no page; each failure reaches fail with an errMsg such as "openDialogPage:
 * fail, app not found".
 */
public fun nativeOpenDialogPage(dialogPageOptions:  io.dcloud.uts.UTSObject ,success: (() -> Unit)? = null,fail: ((result: io.dcloud.uts.Map<String, Any?>) -> Unit)? = null): ActivityHolder? {
    var parentPageFromOptions = dialogPageOptions["parentPage"];
    // A parentPage entry only counts when it is an ActivityHolder, and its app takes precedence
    // over HostEngine.currentApp.
    var parentPageHolder: ActivityHolder? = if(parentPageFromOptions is ActivityHolder) parentPageFromOptions else null;
    var app = parentPageHolder?.app; 
    if(app == null){
        app = HostEngine.currentApp;
    }
    // This exit happens before callbacks are bound, so success, fail or complete entries inside
    // the options are not called here.
    if(app == null){
        val errResult = createErrorResult("openDialogPage", "fail, app not found");
        fail?.invoke(errResult);
        return null;
    }
    var result : ActivityHolder? = null;
    val appId = app.runtimeId;

    //bind callback
    var paramMap = mutableMapOf<String,Any?>();
    // Copying the keys into a fresh map lets bindCallbacks remove and replace callback entries
    // without changing the caller's UTSObject.
    val dialogPageOptionsKeys = resolveUTSKeyIterator(dialogPageOptions);
    for(k in dialogPageOptionsKeys){
        paramMap[k] = dialogPageOptions[k];
    }
    val callbackBindings = bindCallbacks(
        callbacks = paramMap,
        apiName = "openDialogPage",
        successCallback = success,
        failCallback = fail,
    );

    try {
        // A parent holder whose handle is 0 gets one by looking the page up in JS by its pageId; a
        // null or 0 reply leaves the holder unchanged.
        if(parentPageHolder != null && parentPageHolder.nativeHandle == 0L){
            val findUniPageResult = JSMethodInvoke.invoke(appId,"findUniPageById",parentPageHolder.pageId);
            val parentPageHandle = JSMethodInvoke.extractJSObjectNativeHandle(findUniPageResult);
            if( parentPageHandle != null && parentPageHandle!= 0L){
                val currentHandle = parentPageHolder.nativeHandle;
                if (currentHandle != parentPageHandle) {
                    if (currentHandle != 0L) {
                        parentPageHolder.nativeHandle = 0L;
                        JSMethodInvoke.releaseJSObjectHandle(currentHandle);
                    }
                    parentPageHolder.nativeHandle = parentPageHandle;
                }
            }
        }

        if (parentPageHolder != null) {
            paramMap["parentPage"] = parentPageHolder;
        }

        // The reply is resolved through findPageByJSAble, which also moves its native handle onto
        // the found page holder.
        val dialogPageJSAble = JSMethodInvoke.invoke(appId, "openDialogPage",paramMap);
        result = findPageByJSAble(appId,dialogPageJSAble);

        // A null result means the reply had no usable page id or no registered page matched it;
        // fail is reported only if JS has not already called success or fail.
        if (result == null) {
            val errResult = createErrorResult("openDialogPage", "fail, dialog page not found");
            if (!callbackBindings.state.hasTerminalCallback() && fail != null) {
                fail.invoke(errResult);
            }
        }
    } catch (e: Throwable) {
        // Without a message the exception's simple class name is used, giving e.g.
        // "openDialogPage: fail, IllegalStateException".
        val msg = e.message ?: ((e.javaClass.simpleName));
        if (!callbackBindings.state.hasTerminalCallback() && fail != null) {
            fail.invoke(createErrorResult("openDialogPage", "fail, " + msg));
        }
    } finally {
        // Runs whether the JS call returned or threw, releasing every closure bindCallbacks
        // created for this call.
        releaseCallbacks(appId, callbackBindings);
    }

    return result;
}

/**
 * Follows the same steps as nativeOpenDialogPage, with the dialogPage option as the page to close;
 * it always returns null, and success only runs when JS calls the bound success closure.
 */
public fun nativeCloseDialogPage(closeOptions:  io.dcloud.uts.UTSObject?,success: (() -> Unit)? = null,fail: ((result: io.dcloud.uts.Map<String, Any?>) -> Unit)? = null): Any? {
    val dialogPageFromOptions = closeOptions?.get("dialogPage");
    val dialogPageHolder: ActivityHolder? = dialogPageFromOptions as? ActivityHolder;
    var app = dialogPageHolder?.app;
    if(app == null){
        app = HostEngine.currentApp;
    }
    if (app == null) {
        val errResult = createErrorResult("closeDialogPage", "fail, app not found");
        fail?.invoke(errResult);
        return null;
    }

    val appId = app.runtimeId;
    var paramMap = mutableMapOf<String,Any?>();
    if(closeOptions !=null){
        val closeOptionsKeys = resolveUTSKeyIterator(closeOptions);
        for (key in  closeOptionsKeys) {
            paramMap[key] = closeOptions.get(key);
        }
    }
    val callbackBindings = bindCallbacks(
        callbacks = paramMap,
        apiName = "closeDialogPage",
        successCallback = success,
        failCallback = fail,
    );

    try {
        if(dialogPageHolder != null && dialogPageHolder.nativeHandle == 0L){
            val findUniPageResult = JSMethodInvoke.invoke(appId,"findUniPageById",dialogPageHolder.pageId);
            val dialogPageHandle = JSMethodInvoke.extractJSObjectNativeHandle(findUniPageResult);
            if(dialogPageHandle != null && dialogPageHandle != 0L){
                val currentHandle = dialogPageHolder.nativeHandle;
                if (currentHandle != dialogPageHandle) {
                    if (currentHandle != 0L) {
                        dialogPageHolder.nativeHandle = 0L;
                        JSMethodInvoke.releaseJSObjectHandle(currentHandle);
                    }
                    dialogPageHolder.nativeHandle = dialogPageHandle;
                }
            }
        }
        if (dialogPageHolder != null) {
            paramMap["dialogPage"] = dialogPageHolder;
        }
         JSMethodInvoke.invoke(appId, "closeDialogPage",paramMap);
    } catch (e: Throwable) {
        val msg = e.message ?: ((e.javaClass.simpleName));
        // As in openDialogPage, fail is skipped if JS already called success or fail.
        if (!callbackBindings.state.hasTerminalCallback()) {
            fail?.invoke(createErrorResult("closeDialogPage", "fail, " + msg));
        }
    } finally {
        releaseCallbacks(appId, callbackBindings);
    }
    return null;
}


private fun createErrorResult(apiName: String, errMsg: String): io.dcloud.uts.Map<String, Any?> {
    val result = io.dcloud.uts.Map<String, Any?>()
    result.put("errMsg", "$apiName: $errMsg")
    return result
}

private data class DialogCallbackState(
    var successCalled: Boolean = false,
    var failCalled: Boolean = false,
) {
    fun hasTerminalCallback(): Boolean = successCalled || failCalled
}

private data class DialogCallbackBindings(
    val success: JSMethodInvoke.Closure?,
    val fail: JSMethodInvoke.Closure?,
    val complete: JSMethodInvoke.Closure?,
    val state: DialogCallbackState,
)

/**
 * 取出参数中的 success / fail / complete 回调，换成记录调用状态的 Closure 放回参数。
 * 传入的 Kotlin 回调优先于参数中的回调。
 */
private fun bindCallbacks(
    callbacks: MutableMap<String, Any?>,
    apiName: String,
    successCallback: (() -> Unit)?,
    failCallback: ((io.dcloud.uts.Map<String, Any?>) -> Unit)?,
): DialogCallbackBindings {
    val state = DialogCallbackState()
    /**
     * A Kotlin callback wins over a handler from the options, but the option entry is removed
     * either way and only the recording closure goes back into the map.
     */
    val successHandler = callbacks.remove("success").let { successCallback ?: it }
    val failHandler = callbacks.remove("fail").let { failCallback ?: it }
    val completeHandler = callbacks.remove("complete")

    val successClosure = successHandler?.let { primaryHandler ->
        JSMethodInvoke.Closure { rawArgs ->
            state.successCalled = true
            // With a Kotlin success callback the JS arguments are ignored; otherwise they are
            // copied and forwarded to the option's handler.
            if (successCallback != null) {
                successCallback.invoke()
            } else {
                invokeCallback(primaryHandler, rawArgs.copyOf())
            }
            null
        }.also {
            callbacks["success"] = it
        }
    }

    val failClosure = failHandler?.let { primaryHandler ->
        JSMethodInvoke.Closure { rawArgs ->
            state.failCalled = true
            // Only a Map first argument is used, and only its String keys are kept: {errMsg: "x",
            // 1: "y"} becomes {errMsg: "x"}. A missing, non-map or empty result falls back to
            // "apiName: fail".
            val result = (rawArgs.getOrNull(0) as? Map<*, *>)?.let { raw ->
                val converted = io.dcloud.uts.Map<String, Any?>()
                for ((key, value) in raw) {
                    if (key is String) {
                        converted.put(key, value)
                    }
                }
                converted
            }?.takeIf { it.isNotEmpty() } ?: createErrorResult(apiName, "fail")
            if (failCallback != null) {
                failCallback.invoke(result)
            } else {
                invokeCallback(primaryHandler, arrayOf(result))
            }
            null
        }.also {
            callbacks["fail"] = it
        }
    }

    /**
     * complete forwards its arguments and sets neither state flag, so it never suppresses the
     * Kotlin fail report.
     */
    val completeClosure = completeHandler?.let {
        JSMethodInvoke.Closure { rawArgs ->
            invokeCallback(it, rawArgs.copyOf())
            null
        }.also {
            callbacks["complete"] = it
        }
    }

    return DialogCallbackBindings(successClosure, failClosure, completeClosure, state)
}

private fun releaseCallbacks(appId: Int, callbackBindings: DialogCallbackBindings) {
    callbackBindings.success?.let { JSMethodInvoke.release(appId, it) }
    callbackBindings.fail?.let { JSMethodInvoke.release(appId, it) }
    callbackBindings.complete?.let { JSMethodInvoke.release(appId, it) }
}

/**
 * Closures are called directly and Kotlin functions through invokeKotlinFunction; any other
 * handler type is ignored without error.
 */
private fun invokeCallback(callback: Any?, args: Array<Any?>) {
    when (callback) {
        is JSMethodInvoke.Closure -> callback.invoke(args.copyOf())
        is Function<*> -> JSMethodInvoke.invokeKotlinFunction(callback, args.copyOf())
    }
}

/**
 * Maps a JS page object or map to the app's registered ActivityHolder and moves the object's
 * native handle onto it; returns null when no page id is found or no app or page matches.
 */
public fun findPageByJSAble(appId: Int, result: Any?): ActivityHolder? {
    val fromProxy = result as? ProxyJSAble
    val pageId = when (result) {
        is ProxyJSAble -> result.getProperty(NATIVE_PAGE_ID_KEY) ?: result.getProperty(PAGE_ID_KEY)
        is Map<*, *> -> result[NATIVE_PAGE_ID_KEY] ?: result[PAGE_ID_KEY]
        else -> null
    }?.let {
        // Numbers are truncated and strings parsed, so 3.0 and "3" both give page 3, while "x"
        // gives null and ends the lookup.
        when (it) {
            is Number -> it.toInt()
            is String -> it.toIntOrNull()
            else -> null
        }
    } ?: return null
    val app = HostEngine.findAppById(appId) ?: return null
    val page = app.pageManager.pageMap[pageId] ?: return null
    // A proxy's handle comes from takeNativeHandle; other values go through
    // extractJSObjectNativeHandle, with null counted as 0, meaning no handle.
    val newHandle = if (fromProxy != null) {
        fromProxy.takeNativeHandle()
    } else {
        JSMethodInvoke.extractJSObjectNativeHandle(result) ?: 0L
    }
    // 页面改持新的原生句柄，旧句柄先释放
    if (newHandle != 0L) {
        val currentHandle = page.nativeHandle
        // An equal handle is left alone, so the page never releases the handle it keeps; holding 5
        // and receiving 7, the field goes to 0, handle 5 is released, then 7 is stored.
        if (currentHandle != newHandle) {
            if (currentHandle != 0L) {
                page.nativeHandle = 0L
                JSMethodInvoke.releaseJSObjectHandle(currentHandle)
            }
            page.nativeHandle = newHandle
        }
    }
    return page
}
