package uts.sdk.modules.jsonBridgeProbe

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.ArrayBuffer
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetFailImplByJs
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptionsJSONObject
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccessImplByJs

/** JsonBridgeTest's module: keeps the arguments the bridge converted, answers success and fail, hands the buffer back. */
var received: List<Any?> = emptyList()

/**
 * The bridge must convert each argument to these types. Success gets tapIndex 1, then fail is
 * called, so both callbacks are seen in that order.
 */
fun takeByJs(options: ShowActionSheetOptionsJSONObject, buffer: ArrayBuffer, page: UniPage, count: Number): ArrayBuffer {
    received = listOf(options, buffer, page, count)
    options.success?.invoke(ShowActionSheetSuccessImplByJs(tapIndex = 1))
    options.fail?.invoke(ShowActionSheetFailImplByJs())
    return buffer
}
