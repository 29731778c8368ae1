package uts.sdk.modules.DCloudUniActionSheet

/**
 * JS 原版成功回调参数
 */
open class ShowActionSheetSuccessImplByJs(
    tapIndex: Number,
    errMsg: String = "showActionSheet:ok"
) : ShowActionSheetSuccessImpl(tapIndex, errMsg)
