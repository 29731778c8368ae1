/*
 * Option and result types for opening and closing a dialog page. Each options class names its
 * target and animation and carries optional success, fail and complete callbacks, whose parameter
 * types are the result types declared here. The success implementations fill errMsg with a fixed
 * ok message by default, while the fail implementations take the message from the caller.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSObject

/** Options of uni.openDialogPage: the dialog's url, its transition, the page it opens over. */
open class OpenDialogPageOptions(
    open var url: String,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var disableEscBack: Boolean? = null,
    open var parentPage: UniPage? = null,
    open var triggerParentHide: Boolean? = null,
    open var success: ((result: OpenDialogPageSuccess) -> Unit)? = null,
    open var fail: ((result: OpenDialogPageFail) -> Unit)? = null,
    open var complete: ((result: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/** Options of uni.closeDialogPage: the dialog (else the top one) and its transition. */
open class CloseDialogPageOptions(
    open var dialogPage: UniPage? = null,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var success: ((result: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((result: CloseDialogPageFail) -> Unit)? = null,
    open var complete: ((result: AsyncApiResult) -> Unit)? = null
) : UTSObject()

/**
 * These interfaces have no members; they let each options class type its callbacks with its own
 * call's results.
 */
interface OpenDialogPageSuccess : AsyncApiSuccessResult
interface OpenDialogPageFail : AsyncApiResult
interface CloseDialogPageFail : AsyncApiResult

open class OpenDialogPageSuccessImpl(override val errMsg: String = "openDialogPage:ok") : OpenDialogPageSuccess
open class OpenDialogPageFailImpl(override val errMsg: String) : OpenDialogPageFail
/**
 * Closing succeeds with a plain AsyncApiSuccessResult, since there is no close-specific success
 * interface.
 */
open class CloseDialogPageSuccessImpl(override val errMsg: String = "closeDialogPage:ok") : AsyncApiSuccessResult
open class CloseDialogPageFailImpl(override val errMsg: String) : CloseDialogPageFail
