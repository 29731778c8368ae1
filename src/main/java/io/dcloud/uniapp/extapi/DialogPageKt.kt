@file:JvmName("DialogPageKt")

package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.UniPageImpl
import io.dcloud.uniappxv.js_invoke.nativeCloseDialogPage as closeDialogPage
import io.dcloud.uniappxv.js_invoke.nativeOpenDialogPage as openDialogPage
import kotlin.reflect.KFunction

/**
 * Native dialog functions are exposed as function references under public names.
 */
val nativeOpenDialogPage: KFunction<UniPageImpl> = ::openDialogPage

val nativeCloseDialogPage: KFunction<Any> = ::closeDialogPage
