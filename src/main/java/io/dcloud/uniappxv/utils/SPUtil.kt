package io.dcloud.uniappxv.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The runtime's shared preferences, opened once at application start.
 */
object SPUtil {
    private const val NAME = "uniappx_sp"
    private lateinit var preferences: SharedPreferences

    /**
     * Must run before preferences is read. A lateinit read before it throws.
     */
    fun initialize(context: Context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }
}
