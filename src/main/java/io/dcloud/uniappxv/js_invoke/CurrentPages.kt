/*
 * Reads the page stack from the active app's JS runtime and maps each returned page handle to its
 * native page object.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray

/**
 * 获取当前页面栈。
 *
 * 一次调用桥调用 `getCurrentPages()` → 返回 UniPage proxy handles 数组 → Kotlin findPageByJSAble 解析到 ActivityHolder。
 *
 * 调用前提：`HostEngine.currentApp` 已设置，否则抛出 IllegalStateException。
 */
public fun getCurrentPages(): UTSArray<UniPage> {
    val appId = HostEngine.currentApp?.runtimeId
        ?: throw IllegalStateException("getCurrentPages requires an active UniApp to resolve appId")
    val result = JSMethodInvoke.invoke(appId, "getCurrentPages")
    // A non-array reply gives an empty stack, and entries that are not JSAble or match no
    // registered page are skipped, so the list can be shorter than the JS stack.
    if (result !is Array<*>) return UTSArray()
    val pages = UTSArray<UniPage>()
    for (item in result) {
        if (item !is JSAble) continue
        val page = findPageByJSAble(appId, item) ?: continue
        pages.add(page)
    }
    return pages
}
