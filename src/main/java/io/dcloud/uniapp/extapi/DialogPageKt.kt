/*
 * Exposes the native dialog-page open and close functions as function references, compiled under
 * the class name DialogPageKt.
 */
@file:JvmName("DialogPageKt")

package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.UniPageImpl
import io.dcloud.uniappxv.js_invoke.nativeCloseDialogPage as closeDialogPage
import io.dcloud.uniappxv.js_invoke.nativeOpenDialogPage as openDialogPage
import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject
import kotlin.reflect.KFunction3

/**
 * Takes options plus two optional callbacks, and yields the opened page or null.
 */
val nativeOpenDialogPage: KFunction3<UTSObject, (() -> Unit)?, ((Map<String, Any?>) -> Unit)?, UniPageImpl?> = ::openDialogPage

/**
 * Closing also accepts null options.
 */
val nativeCloseDialogPage: KFunction3<UTSObject?, (() -> Unit)?, ((Map<String, Any?>) -> Unit)?, Any?> = ::closeDialogPage
