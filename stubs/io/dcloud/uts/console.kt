// Stand-in for the script runtime library's console: written from its callers in this project.
package io.dcloud.uts

import android.util.Log

/** The script console, logging through android.util.Log. */
@Suppress("ClassName")
object console {
    private const val TAG = "console"

    /** Logs an error with its stack trace. */
    fun errorV1(error: Throwable) {
        Log.e(TAG, error.toString(), error)
    }
}
