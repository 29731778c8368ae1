package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.UTSObject

/** Where the sheet points from on large screens: the anchor's box. */
open class Popover(
    open var top: Number,
    open var left: Number,
    open var width: Number,
    open var height: Number
) : UTSObject()

/** The item the user tapped. */
open class ShowActionSheetSuccessImpl(open val tapIndex: Number, override val errMsg: String) : AsyncApiSuccessResult

/**
 * Unlike a success, a failure carries an errCode beside its message.
 */
open class ShowActionSheetFailImpl(override val errMsg: String, open val errCode: Number) : AsyncApiResult
