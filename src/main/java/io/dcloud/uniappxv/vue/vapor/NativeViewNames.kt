package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedData

typealias NativeViewDynamicSlot = DynamicSlot__1

typealias NativeViewBaseForBlock = BaseForBlock__1

typealias VaporSlotClassNative = VaporSlotClass__1

fun normalizeAnchor__1(node: Any?): UniNativeBaseView? = normalizeNativeViewAnchor(node)

fun moveLink__1(block: BaseForBlock__1, newPrev: BaseForBlock__1?, newNext: BaseForBlock__1?) = moveLink(block, newPrev, newNext)

/** A slot function value as a function of its slot props; one without parameters ignores them. */
@Suppress("UNCHECKED_CAST")
fun Any?.toFn1(): (UniSharedData) -> Any? = if (this is Function0<*>) { _: UniSharedData? -> this() } else this as (UniSharedData) -> Any?

@JvmName("toFn1Of")
fun toFn1(x: Any?): (UniSharedData) -> Any? = x.toFn1()
