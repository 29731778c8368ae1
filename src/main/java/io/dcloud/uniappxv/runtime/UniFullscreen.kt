package io.dcloud.uniappxv.runtime

/** errCode 106600–106604, errMsg the reason. */
class FullscreenError(val errCode: Int, val errMsg: String)

/**
 * orientation: "landscape", "landscape-primary", "landscape-secondary", "portrait" or "auto";
 * navigationUI "show" keeps the navigation buttons. complete gets the error, or null on success.
 */
class RequestFullscreenOptions(
  var navigationUI: String? = null,
  var orientation: String? = null,
  var success: (() -> Unit)? = null,
  var fail: ((FullscreenError) -> Unit)? = null,
  var complete: ((Any?) -> Unit)? = null,
)

/** complete gets the error, or null on success. */
class ExitFullscreenOptions(
  var success: (() -> Unit)? = null,
  var fail: ((FullscreenError) -> Unit)? = null,
  var complete: ((Any?) -> Unit)? = null,
)
