package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedData

/**
 * VaporSlotClass — slot function class
 */
open class VaporSlotClass(fn: (UniSharedData) -> Any?) : BlockFnClass<UniElement>(fn)
