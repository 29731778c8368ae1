package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.IUniActivityCallback

/** What an activity callback is told about the activity that calls it. */
class UniActivityParams(val activity: Activity)

/** Lifecycle of a page activity, for callbacks registered through UTSAndroid. */
interface UniActivityLifeCycleCallback : IUniActivityCallback {
    fun onPause(params: UniActivityParams)
    fun onResume(params: UniActivityParams)
    fun onStop(params: UniActivityParams)
    fun onDestroy(params: UniActivityParams)
}

/** Results, back presses and permission answers a page activity receives. */
interface UniActivityCallback : IUniActivityCallback {
    /**
     * data is null when the finished activity set no result intent.
     */
    fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?)
    fun onBackPressed(params: UniActivityParams)
    /**
     * permissions and grantResults run in parallel: grantResults[i] answers permissions[i].
     */
    fun onRequestPermissionsResult(params: UniActivityParams, requestCode: Int, permissions: List<String>, grantResults: IntArray)
}

/** Memory pressure a page activity is told of. */
interface UniActivityComponentCallback : IUniActivityCallback {
    /**
     * level is one of Android's ComponentCallbacks2 TRIM_MEMORY levels.
     */
    fun onTrimMemory(params: UniActivityParams, level: Int)
}
