/*
 * Coroutines already on the DOM thread resume inline; from any other thread their blocks go
 * through ThreadManager.runOnDom.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ThreadManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Runs coroutines on the DOM thread. */
class DomCoroutineDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !ThreadManager.isDomThread()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        ThreadManager.runOnDom(block)
    }
}
