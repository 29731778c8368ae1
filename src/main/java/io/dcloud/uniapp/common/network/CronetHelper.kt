package io.dcloud.uniapp.common.network

import android.content.Context

/** Holds the application context for the network stack, set once at application start. */
object CronetHelper {
    @Volatile
    var context: Context? = null
        private set

    fun setContext(c: Context) {
        // Only the application context is kept, so no activity is held past its end.
        context = c.applicationContext
    }
}
