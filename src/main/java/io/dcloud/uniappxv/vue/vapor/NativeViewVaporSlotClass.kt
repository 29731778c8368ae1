package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedData

/**
 * VaporSlotClass — slot function class
 * 专用于原生视图的版本
 */
open class NativeViewVaporSlotClass(fn: (UniSharedData) -> Any?) : BlockFnClass<UniNativeBaseView>(fn)
