/*
 * Writes to android.util.Log: the one-argument i and e overloads log under the fixed default tag,
 * while w always needs an explicit tag.
 */
package io.dcloud.uniappxv.utils

import android.util.Log

/**
 * The runtime's log: android.util.Log under one default tag.
 */
object UniLog {
    private const val TAG = "UniAppX"

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
