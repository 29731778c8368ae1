/*
 * Saves a bitmap to a path and reports the outcome through shared refs, then releases the waiting
 * thread.
 */
package io.dcloud.uniappxv.bridge

import android.graphics.Bitmap
import io.dcloud.uniappxv.ColorConverter
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun runElementSnapshotTask(
    result: Ref.ObjectRef<String>,
    bitmap: Bitmap,
    path: String,
    errorRef: Ref.ObjectRef<Throwable?>,
    latch: CountDownLatch
) {
    try {
        // Success yields "S:" plus the path. A false return or an exception yields "F:Snapshot
        // failed".
        result.element = if (ColorConverter.saveSnapshot(bitmap, path)) {
            "S:$path"
        } else {
            "F:Snapshot failed"
        }
    } catch (e: Throwable) {
        errorRef.element = e
        result.element = "F:Snapshot failed"
    } finally {
        // Counting down in finally releases the waiter on every path.
        latch.countDown()
    }
}
