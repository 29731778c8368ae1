package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

/** A slot function value as a function of its slot props; one without parameters ignores them. */
@Suppress("UNCHECKED_CAST")
fun Any?.toFn1(): (UniSharedData) -> Any? = if (this is Function0<*>) { _: UniSharedData? -> this() } else this as (UniSharedData) -> Any?

@JvmName("toFn1Of")
fun toFn1(x: Any?): (UniSharedData) -> Any? = x.toFn1()
