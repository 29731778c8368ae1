/*
 * Holds the untyped options for showing an action sheet: an item list plus an optional popover,
 * texts, colours and success, fail and complete callbacks.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JS 原版方式入参参数
 */
open class ShowActionSheetOptionsJSONObject() : UTSJSONObject() {
    /**
     * This is lateinit, so reading it before assignment throws.
     */
    open lateinit var itemList: UTSArray<String>
    open var alertText: String? = null
    open var popover: Popover? = null
    open var title: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var itemColor: String? = null
    open var titleColor: String? = null
    open var cancelColor: String? = null
    open var cancelText: String? = null
    open var backgroundColor: String? = null
}
