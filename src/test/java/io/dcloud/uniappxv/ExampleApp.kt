package io.dcloud.uniappxv

import android.content.Intent
import android.os.Looper
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.utils.ThreadManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch

/** Launches the example app in the launch activity and runs what that posts to the main looper. */
fun launchExample(): ActivityController<UniSimpleAppActivity> =
    Robolectric.buildActivity(UniSimpleAppActivity::class.java, Intent().putExtra("appid", "__UNI__EXAMPLE")).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

/** Destroys the activity and runs what that posts to the main looper. */
fun ActivityController<*>.end() {
    // Pause and stop first, so the activity passes through each state in order before it is
    // destroyed.
    pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The example app's only page, its body emptied (emptyBody). */
fun emptyFirstPage(): Page = HostEngine.findAppByAppId("__UNI__EXAMPLE")!!.pageManager.stack.single().also(::emptyBody)

/**
 * The example's first page is a compiled page that renders into the body on the DOM thread: waits
 * for that, then takes its elements out, so that a test's own elements are all the body holds.
 */
fun emptyBody(page: Page) {
    // The task is queued behind the page's rendering on the DOM thread, so once it has run the
    // body holds the page's elements.
    CountDownLatch(1).also { done -> ThreadManager.runOnDom { done.countDown() } }.await()
    (page.getNodeById(0) as StyledElement).let { body -> body.getChildren().toList().forEach { body.removeChild(it) } }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs fn on the DOM thread, as a compiled page builds and changes its elements, then what that posts to the main looper. */
fun <T> onDom(fn: () -> T): T {
    var result: Result<T>? = null
    // runCatching makes sure countDown always runs. If fn threw without it, await would block
    // forever and the error would be lost.
    CountDownLatch(1).also { done -> ThreadManager.runOnDom { result = runCatching(fn); done.countDown() } }.await()
    shadowOf(Looper.getMainLooper()).idle()
    // result is set before countDown, so it is never null here. A failure of fn is thrown again on
    // the test's thread.
    return result!!.getOrThrow()
}
