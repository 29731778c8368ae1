package io.dcloud.uniappxv.activity

/**
 * Keys for intent extras. Each getter returns the same literal every time.
 */
object IntentConst {
  /**
   * Intent extra: appId 字符串
   */
  val APPID: String
    get() = "appid"

  /**
   * Intent extra: appId 整数值
   */
  val APPID_INT: String
    get() = "appIdInt"
  
  /**
   * Intent extra: pageId
   */
  val PAGE_ID: String
    get() = "pageId"
  
  /**
   * Intent extra: 是否有保存的实例状态
   */
  val PAGE_HAS_SAVED_INSTANCE_STATE: String
    get() = "pageHasSavedInstanceState"
}
