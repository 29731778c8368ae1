/*
 * Helpers for an AppLaunchActivity. One finishes the activity with no transition. The other
 * activates a UniAppImpl and then moves the task holding that app's current activity to the front.
 */
package io.dcloud.uniappxv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.utils.UniLog

object ActivityLaunchHelper {

  fun finishWithoutAnimation(activity: AppLaunchActivity) {
    activity.finish()
    // Passing 0, 0 right after finish() suppresses the exit animation.
    activity.overridePendingTransition(0, 0)
  }

  fun moveTaskToFront(activity: AppLaunchActivity, app: UniAppImpl, intent: Intent?): Boolean {
    // The intent's data URI is stored and the app is activated before any check, so both persist
    // even when the method returns false.
    app.lastUri = intent?.data
    HostEngine.activateApp(app)

    // The top page's activity is tried first. The lifecycle's top activity is used only if this
    // app is current after activation. With neither, the method returns false.
    val targetActivity = app.pageManager.topPage()?.pageActivity
      ?: UniActivityLifecycle.topActivity.takeIf { HostEngine.currentApp == app }
      ?: return false

    return try {
      val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false
      // The target is matched by task id, and no matching app task means false.
      val appTask = activityManager.appTasks.firstOrNull { task ->
        task.taskInfo.id == targetActivity.taskId
      } ?: return false
      appTask.moveToFront()
      true
    } catch (exception: Exception) {
      UniLog.e("AppLaunchActivity", "moveTaskToFront failed", exception)
      false
    }
  }
}
