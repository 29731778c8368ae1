package io.dcloud.uniappxv

import android.os.Looper
import io.dcloud.uniappxv.utils.ThreadManager
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/**
 * The example's first page is a compiled page that renders into the body on the DOM thread: waits
 * for that, then takes its elements out, so that a test's own elements are all the body holds.
 */
fun emptyBody(page: Page) {
    CountDownLatch(1).also { done -> ThreadManager.runOnDom { done.countDown() } }.await()
    (page.getNodeById(0) as StyledElement).let { body -> body.getChildren().toList().forEach { body.removeChild(it) } }
    shadowOf(Looper.getMainLooper()).idle()
}
