/*
 * Application entry point. It records the start time, then sets up SPUtil, APKConfig and
 * HostEngine in that order, registers the activity lifecycle callbacks, and finally gives
 * CronetHelper the context.
 */
package io.dcloud.uniappxv

import android.app.Application

import io.dcloud.uniapp.common.network.CronetHelper
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.utils.SPUtil

open class UniApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    AppRegistry.startTimeMillis = System.currentTimeMillis()
    SPUtil.initialize(this)
    APKConfig.initApkConfig(this)
    HostEngine.initEngine(this)
    UniActivityLifecycle.registerActivityLifecycle(this)
    CronetHelper.setContext(this)
  }
}
