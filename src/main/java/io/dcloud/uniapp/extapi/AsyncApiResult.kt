package io.dcloud.uniapp.extapi

/** What an asynchronous API hands its success, fail and complete callbacks. */
interface AsyncApiResult {
    val errMsg: String
}

/**
 * Adds no members; it only marks results passed to success callbacks.
 */
interface AsyncApiSuccessResult : AsyncApiResult
