/*
 * Copies the APPID string extra into appIdStr before AppLaunchActivity.onCreate runs; if the extra
 * is missing, the empty default stays.
 */
package io.dcloud.uniappxv.activity

import android.os.Bundle

/**
 * 按 Intent 中的 APPID 启动应用
 */
class UniSimpleAppActivity: AppLaunchActivity() {
    override var appIdStr: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getStringExtra(IntentConst.APPID)?.let {
            appIdStr = it
        }
        super.onCreate(savedInstanceState)
    }
}
