/*
 * Forwards a JSON options string to one shared ProxyModule, either in the background or by
 * blocking the caller. Both paths parse the string with fastjson and pass the callback and buffers
 * through unchanged. Any thrown error becomes a map with type "return" and the error message: the
 * async path delivers it through the callback, and the sync path returns it serialized.
 */
package io.dcloud.uniappxv.json_bridge.core

import com.alibaba.fastjson.JSONObject
import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uniappxv.json_bridge.uts.ProxyModule
import io.dcloud.uniappxv.utils.UniLog
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * JSON Bridge 的对外调用入口。
 */
object JsonBridgeFacade {
    private val proxyModule: ProxyModule = ProxyModule()

    @JvmStatic
    fun invokeAsync(
        pageId: String,
        options: String?,
        replyCallback: JSCallback?,
        buffers: Map<Int, ByteBuffer>? = null,
    ): Boolean {
        val optionsJson = options ?: ""
        // Each call creates a new scope on the IO dispatcher and nothing keeps its job, so the
        // method returns true before parsing starts, and errors can reach the caller only through
        // replyCallback.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                proxyModule.invokeAsync(JSONObject.parseObject(optionsJson), replyCallback, buffers)
            } catch (e: Throwable) {
                UniLog.e("JsonBridgeFacade", "invokeAsync failed for pageId=$pageId", e)
                val errorResult = mapOf(
                    "type" to "return",
                    "errMsg" to (e.message ?: "invokeAsync failed")
                )
                // 原生持有的回调以终止方式回调，其余回调直接调用
                if (replyCallback is NativeCallbackOwner) {
                    replyCallback.invokeTerminal(errorResult)
                } else {
                    replyCallback?.invoke(errorResult)
                }
            }
        }
        return true
    }

    @JvmStatic
    fun invokeSync(
        pageId: String,
        options: String?,
        replyCallback: JSCallback?,
        buffers: Map<Int, ByteBuffer>? = null,
    ): BridgeInvokeResult {
        // runBlocking holds the calling thread until the proxy finishes, and the finally block
        // then calls releaseInvocation on a NativeCallbackOwner whether the call succeeded or
        // failed.
        return try {
            BridgeResultSerializer.serialize(
                runBlocking {
                    proxyModule.invokeSync(JSONObject.parseObject(options ?: ""), replyCallback, buffers)
                }
            )
        } catch (e: Throwable) {
            UniLog.e("JsonBridgeFacade", "invokeSync failed for pageId=$pageId", e)
            BridgeResultSerializer.serialize(
                mapOf(
                    "type" to "return",
                    "errMsg" to (e.message ?: "invokeSync failed")
                )
            )
        } finally {
            (replyCallback as? NativeCallbackOwner)?.let { ownedCallback ->
                ownedCallback.releaseInvocation()
            }
        }
    }
}
