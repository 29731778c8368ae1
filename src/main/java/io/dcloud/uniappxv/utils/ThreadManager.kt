package io.dcloud.uniappxv.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The UI thread (main looper) and the DOM thread, on which element and layout work runs.
 */
object ThreadManager {
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Started on first use and never quit. One looper serves every DOM post.
     */
    private val domThread by lazy { HandlerThread("uni-dom").apply { start() } }
    private val domHandler by lazy { Handler(domThread.looper) }

    fun isUIThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Touching domThread here starts the thread if it was not running yet.
     */
    fun isDomThread(): Boolean = Looper.myLooper() == domThread.looper

    fun checkUIThread(tag: String) {
        check(isUIThread()) { "$tag must run on the UI thread, not ${Thread.currentThread().name}" }
    }

    /** Runs at once on the UI thread, else posts to it. */
    fun runOnUI(r: Runnable) {
        if (isUIThread()) r.run() else uiHandler.post(r)
    }

    fun runOnUIDelayed(r: Runnable, delayMs: Long) {
        // Always posted, even when called from the UI thread.
        uiHandler.postDelayed(r, delayMs)
    }

    /** Runs at once on the DOM thread, else posts to it. */
    fun runOnDom(r: Runnable) {
        if (isDomThread()) r.run() else domHandler.post(r)
    }

    /** Posts to the DOM thread, also from the DOM thread itself. */
    fun postToDom(r: Runnable) {
        domHandler.post(r)
    }
}
