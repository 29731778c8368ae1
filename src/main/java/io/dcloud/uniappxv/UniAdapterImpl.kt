/*
 * Answers the UTS base library's IUniAdapter queries: the context comes from HostEngine, each
 * bundle is a private SharedPreferences file, and the debug flag comes from APKConfig. Log calls
 * are dropped and uniMP is always false.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.SharedPreferences

import io.dcloud.uts.baselib.IUniAdapter

import java.util.Locale

class UniAdapterImpl : IUniAdapter {

  // 本应用上下文
  override fun appContext(): Context {
    return HostEngine.application
  }

  // 获取或创建bundle
  override fun getOrCreateBundle(context: Context, name: String): SharedPreferences {
    return context.getSharedPreferences(name, Context.MODE_PRIVATE)
  }

  // 是否是同步调试
  override fun isSyncDebug(): Boolean {
    return APKConfig.DEBUG
  }

  // 是否是空
  override fun isPdrUtilEmpty(o: Any?): Boolean {
    if (o == null) {
      return true
    }
    if (o == "") {
      return true
    }
    // Besides null and the empty string, any value whose text is "null" in any case counts as
    // empty: "NULL" gives true, "nul" gives false.
    return if (o.toString().length == 4) {
      ("null" == o.toString().lowercase(Locale.ROOT))
    } else {
      false
    }
  }

  override fun appLogD(category: String, message: String) {
  }

  // 是否是uniMP
  override fun isUniMPSDK(): Boolean {
    return false
  }
}
