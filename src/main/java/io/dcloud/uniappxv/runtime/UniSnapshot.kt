package io.dcloud.uniappxv.runtime

/** The saved image's path. */
class TakeSnapshotSuccess(val tempFilePath: String)

/** complete gets the same result as success. */
class TakeSnapshotOptions(
  var success: ((TakeSnapshotSuccess) -> Unit)? = null,
  var complete: ((Any?) -> Unit)? = null,
)
