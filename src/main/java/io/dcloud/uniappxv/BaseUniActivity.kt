/*
 * Every override calls super first and then dispatch, except onBackPressed, where the callbacks
 * hear the press before super runs. dispatch picks callbacks by route, then by the interface of
 * the event, so one object can be registered once and still get lifecycle, result and memory
 * events if it implements those interfaces. Subclasses bind the activity to a page by overriding
 * getPageRoute.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.Intent
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uniappxv.runtime.UniActivityCallback
import io.dcloud.uniappxv.runtime.UniActivityComponentCallback
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

/**
 * Base of the page activities: hands the activity's lifecycle, results and memory events to the
 * callbacks registered in UTSAndroidImpl, those for every page (null route) and those for this
 * activity's page route.
 */
open class BaseUniActivity : Activity() {
    /**
     * With this default "", only callbacks registered with a null route or with "" itself receive
     * events.
     */
    open fun getPageRoute(): String = ""

    private inline fun <reified T> dispatch(block: (T, UniActivityParams) -> Unit) {
        val route = getPageRoute()
        // The matching keys are copied under the map's own lock and called after it is released,
        // so a callback that registers or removes callbacks does not disturb this loop.
        val callbacks = synchronized(UTSAndroidImpl.doActivityCallbackMap) {
            UTSAndroidImpl.doActivityCallbackMap.filter { it.value == null || it.value == route }.keys.toList()
        }
        // One params object, wrapping this activity, is shared by every callback of this event.
        val params = UniActivityParams(this)
        // The reified T keeps only callbacks that implement the event's interface; the others in
        // the snapshot are skipped.
        callbacks.filterIsInstance<T>().forEach { block(it, params) }
    }

    override fun onPause() {
        super.onPause()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onPause(p) }
    }

    override fun onResume() {
        super.onResume()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onResume(p) }
    }

    override fun onStop() {
        super.onStop()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onStop(p) }
    }

    override fun onDestroy() {
        super.onDestroy()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onDestroy(p) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        dispatch<UniActivityCallback> { c, p -> c.onActivityResult(p, requestCode, resultCode, data) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Callbacks are told before super, which may finish the activity.
        dispatch<UniActivityCallback> { c, p -> c.onBackPressed(p) }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permissions array is handed on as a List; grantResults stays an IntArray.
        dispatch<UniActivityCallback> { c, p -> c.onRequestPermissionsResult(p, requestCode, permissions.toList(), grantResults) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        dispatch<UniActivityComponentCallback> { c, p -> c.onTrimMemory(p, level) }
    }
}
