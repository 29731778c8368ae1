package uts.sdk.modules.DCloudUniActionSheet

/**
 * JS 原版失败回调参数
 */
open class ShowActionSheetFailImplByJs(
    errMsg: String = "showActionSheet:fail cancel",
    errCode: Number = 4
) : ShowActionSheetFailImpl(errMsg, errCode)
