/*
 * Holds the untyped options for opening a dialog page; openDialogPageByJs copies its six data
 * fields into typed options and forwards results to its callbacks.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OpenDialogPageOptionsJSONObject : UTSJSONObject() {
    open lateinit var url: String
    open var animationType: String? = null
    open var animationDuration: Number? = null
    open var disableEscBack: Boolean? = null
    open var parentPage: UniPage? = null
    open var triggerParentHide: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
