/*
 * Holds the untyped options for closing a dialog page; closeDialogPageByJs copies its data fields
 * into CloseDialogPageOptions and wraps its three callbacks.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CloseDialogPageOptionsJSONObject : UTSJSONObject() {
    open var dialogPage: UniPage? = null
    open var animationType: String? = null
    open var animationDuration: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
