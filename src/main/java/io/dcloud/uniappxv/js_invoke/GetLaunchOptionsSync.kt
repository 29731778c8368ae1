/*
 * Fetches the active app's launch options from its JS runtime in one synchronous call, wrapping a
 * plain Map reply in a UTSJSONObject and returning UTSJSONObject replies unchanged.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSJSONObject

/**
 * 同步获取当前应用启动参数。
 *
 * 结果既不是 UTSJSONObject 也不是 Map 时返回空的 UTSJSONObject。
 */
public fun getLaunchOptionsSync(): UTSJSONObject {
    val appId = HostEngine.currentApp?.runtimeId
        ?: throw IllegalStateException("getLaunchOptionsSync requires an active UniApp to resolve appId")
    val result = JSMethodInvoke.invoke(appId, "getLaunchOptionsSync")
    return when (result) {
        is UTSJSONObject -> result
        is Map<*, *> -> UTSJSONObject(result)
        else -> UTSJSONObject()
    }
}
