/*
 * Opens and closes the UniPageActivity screens of one AppInstance with custom transitions. Each
 * request stores its completion callback in startCallbacks or closeCallbacks under the page id and
 * schedules a one-second fallback on the UI thread. The fallback runs the callback, with a
 * warning, only if the entry is still there. ConcurrentHashMap.remove is atomic, so whichever side
 * removes the entry first is the one that runs it. Opening can also reuse an empty top page
 * activity instead of launching a new one.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import io.dcloud.uniappxv.activity.IntentConst
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.ConcurrentHashMap

class UniActivityManager(val host: AppInstance) {

    /**
     * Maps page id to its pending open callback; a later request for the same page id replaces the
     * earlier entry.
     */
    internal val startCallbacks by lazy {
        ConcurrentHashMap<Int, (() -> Unit)>()
    }

    internal val closeCallbacks by lazy {
        ConcurrentHashMap<Int, (() -> Unit)>()
    }

    /**
     * Delay after which a still-pending callback is treated as timed out and run anyway.
     */
    private val timeoutMillis =  1000L

    fun postStartPage(
        holder: ActivityHolder,
        type: Int,
        durationMs: Int,
        callback: () -> Unit
    ) {
        // Runs synchronously when already on the UI thread; otherwise it is posted there.
        val runnable = { startPageActivity(holder, type, durationMs, callback) }
        if (ThreadManager.isUIThread()) {
            runnable()
        } else {
            ThreadManager.runOnUI(Runnable {
                runnable()
            })
        }
    }


    fun startPageActivity(
        holder: ActivityHolder,
        type: Int,
        durationMs: Int,
        callback: () -> Unit
    ) {
        // The opening type is kept so that a close with type 18 can reuse it.
        holder.openTransition = type
        // Snaps any duration to 0, 50, 150 or 300. For example, -5 gives 0, 90 gives 50, 120 gives
        // 150 and 226 gives 300.
        val windowTime = when (durationMs) {
            0, 50, 150, 300 -> durationMs
            else -> if (durationMs <= 0) {
                0
            } else if (durationMs <= 100) {
                50
            } else if (durationMs <= 225) {
                150
            } else {
                300
            }
        }
        holder.transitionDurationMs = windowTime
        //栈顶Activity存在则直接使用，不存在使用全局Application
        val activity = UniActivityLifecycle.topActivity
        // A top UniPageActivity that has no page is reused: the page loads into it, the callback
        // runs at once and no timeout is scheduled.
        if (activity is UniPageActivity && activity.page == null) {
            activity.loadPage(holder, true)
            callback.invoke()
            return
        }
        val intent = Intent()
        intent.putExtra(IntentConst.PAGE_ID, holder.pageId)
        intent.putExtra(IntentConst.APPID_INT, host.runtimeId)
        // The callback is stored rather than run; it runs when its entry is removed, by the
        // timeout below at the latest.
        startCallbacks[holder.pageId] = callback
        activity?.let {
            intent.component = ComponentName(
                activity, UniPageActivity::class.java
            )
            // 1: animation set used when opening a page
            val options =
                ActivityOptions.makeCustomAnimation(
                    it,
                    TransitionAnimations.enterAnimation(
                        1,
                        type,
                        holder.transitionDurationMs
                    ),
                    TransitionAnimations.exitAnimation(
                        1,
                        type,
                        holder.transitionDurationMs
                    )
                )
            activity.startActivity(intent, options.toBundle())
        } ?: run {
            // With no top activity the application context is used; starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK, and this path applies no
            // custom animation.
            val context = HostEngine.application
            intent.component = ComponentName(
                context, UniPageActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
        // Fallback: if nothing has removed the entry within timeoutMillis, the callback runs now
        // with a warning.
        ThreadManager.runOnUIDelayed(Runnable {
            val cb = startCallbacks.remove(holder.pageId)
            if (null != cb) {
                UniLog.w("UniActivityManager", "startPageActivity for page ${holder.pageId} timeout.")
                cb()
            }
        }, timeoutMillis)
    }

    fun closePage(
        holder: ActivityHolder,
        closeType: Int,
        durationMs: Int,
        isAppExit: Boolean,
        callback: () -> Unit
    ) {
        //不可以直接关闭，需要执行关闭动画等待，然后finish Activity
        val activity: UniPageActivity = holder.pageActivity ?: return callback()
        // 18: reuse the animation type the page was opened with
        val type = if (closeType == 18) {
            holder.openTransition
        } else {
            closeType
        }
        // Same snapping as in startPageActivity, so 120 gives 150, but here the result is not
        // stored on the holder.
        val windowTime = when (durationMs) {
            0, 50, 150, 300 -> durationMs
            else -> if (durationMs <= 0) {
                0
            } else if (durationMs <= 100) {
                50
            } else if (durationMs <= 225) {
                150
            } else {
                300
            }
        }
        // Stored before the work below runs, so the entry already exists while that work waits to
        // be posted to the UI thread.
        closeCallbacks[holder.pageId] = callback
        // The close event is dispatched before closePageActivity is called, and the transition
        // override comes after both.
        val runnable = {
            // destory-pageEvent
            holder.dispatchCloseEvent()
            activity.closePageActivity(isAppExit)
            // 2: animation set used when closing a page
            val enterAnim = TransitionAnimations.enterAnimation(
                2,
                type,
                windowTime
            )
            val exitAnim = TransitionAnimations.exitAnimation(
                2,
                type,
                windowTime
            )
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Below API 34 the deprecated overridePendingTransition is used; from API 34,
                // overrideActivityTransition with OVERRIDE_TRANSITION_CLOSE.
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(enterAnim, exitAnim)
            } else {
                activity.overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_CLOSE,
                    enterAnim,
                    exitAnim
                )
            }
            ThreadManager.runOnUIDelayed(Runnable {
                // This timeout starts only after the close work has run, not when closePage was
                // called.
                val cb = closeCallbacks.remove(holder.pageId)
                if (null != cb) {
                    UniLog.w("UniActivityManager", "closePageActivity for page ${holder.pageId} timeout.")
                    cb()
                }
            }, timeoutMillis)
        }
        if (ThreadManager.isUIThread()) {
            runnable()
        } else {
            ThreadManager.runOnUI(Runnable {
                runnable()
            })
        }
    }
}
