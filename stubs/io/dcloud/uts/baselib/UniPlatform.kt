// Stand-in for the script runtime library's base-library adapters (UniPlatform, IUniAdapter, IErrorAdapter, IUniNetworkAdapter): written from their callers in this project.
package io.dcloud.uts.baselib

import android.content.Context
import android.content.SharedPreferences

/** Where the host installs its adapters at start-up. */
object UniPlatform {
    @JvmStatic
    var platformAdapter: IUniAdapter? = null

    @JvmStatic
    var errorAdapter: IErrorAdapter? = null

    @JvmStatic
    var deviceAdapter: IUniDeviceAdapter? = null

    @JvmStatic
    var networkAdapter: IUniNetworkAdapter? = null
}

interface IUniAdapter {
    fun appContext(): Context
    fun getOrCreateBundle(context: Context, name: String): SharedPreferences
    fun isSyncDebug(): Boolean
    fun isPdrUtilEmpty(o: Any?): Boolean
    fun appLogD(category: String, message: String)
    fun isUniMPSDK(): Boolean
}

interface IErrorAdapter {
    fun onUTSError(th: Throwable)
}

interface IUniNetworkAdapter {
    fun getDefaultUA(): String
    fun buildCookieHeader(list: List<String>): String
}
