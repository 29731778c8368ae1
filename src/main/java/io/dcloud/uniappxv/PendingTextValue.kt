/*
 * Immutable pairing of a pending text value with its sync flag.
 */
package io.dcloud.uniappxv

data class PendingTextValue(
  /**
   * 待处理的文本值。
   */
  val value: String,

  /**
   * 是否需要同步。
   */
  val needSync: Boolean
)
