/*
 * Holds nine task queues that can be filled from any thread and drains them on the UI thread, in
 * one fixed order per execute call. Each queue is created on first access, which may be the first
 * hasPendingUiTasks check. A task that throws an Exception is logged, and the drain goes on with
 * the next task. When APKConfig.DEBUG is set, the summary log adds the task count and time of each
 * queue.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.ConcurrentLinkedQueue

class RenderTaskManager {
    companion object {
        private fun newAnimationQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newAppendViewQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newBindDataQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newPropsRenderEndQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newPropsRenderQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newRenderModifyViewQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newRenderNativeLayoutQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newRenderTextLayoutQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        private fun newUiOnlyQueue(): ConcurrentLinkedQueue<RenderTask> {
            return ConcurrentLinkedQueue()
        }

        /**
         * Polls until the queue is empty, so tasks added to it during the drain run in the same
         * pass. Returns how many tasks ran; a timing is added only when at least one ran. For
         * example, 3 tasks in 1.5 ms log as name:3/1.50ms.
         */
        private fun drainQueue(
            queue: ConcurrentLinkedQueue<RenderTask>,
            queueName: String,
            timings: ArrayList<RenderTaskTiming>?
        ): Int {
            var size = 0
            val startTime = if (timings != null) System.nanoTime() else 0L
            while (true) {
                val task = queue.poll() ?: break
                try {
                    task.run()
                } catch (e: Exception) {
                    UniLog.e("UniRenderManager", "Error executing render task", e)
                }
                size++
            }
            if (size > 0 && timings != null) {
                timings += RenderTaskTiming(queueName, size, System.nanoTime() - startTime)
            }
            return size
        }

        /**
         * Builds the suffix for the summary log; an empty list gives an empty string.
         */
        private fun formatTimings(timings: List<RenderTaskTiming>): String {
            if (timings.isEmpty()) {
                return ""
            }
            return timings.joinToString(prefix = " queues=[", postfix = "]") { timing ->
                timing.name + ":" + timing.count + "/" + String.format("%.2f", timing.durationNanos / 1_000_000.0) + "ms"
            }
        }
    }

    val propsRenderTasks by lazy { newPropsRenderQueue() }
    val uiOnlyRenderTasks by lazy { newUiOnlyQueue() }
    val animationRenderTasks by lazy { newAnimationQueue() }
    val propsRenderEndTasks by lazy { newPropsRenderEndQueue() }

    val renderNativeLayoutTasks by lazy { newRenderNativeLayoutQueue() }
    val renderTextLayoutTasks by lazy { newRenderTextLayoutQueue() }

    val bindDataTasks by lazy {
        newBindDataQueue()
    }
    val renderModifyViewTasks by lazy { newRenderModifyViewQueue() }
    val appendViewTasks by lazy {
        newAppendViewQueue()
    }


    /**
     * Throws off the UI thread and returns early when every queue is empty. Queues run one after
     * another, so within one call each queue sees the effects of the ones drained before it:
     * UI-only and animation tasks, then binding, native layout, props, text layout, appends and
     * modifications.
     */
    fun execute(){
        if (!ThreadManager.isUIThread()) {
            throw IllegalStateException("executeRenderTasks must be called on the UI thread.")
        }
        if (!hasPendingUiTasks()) {
            return
        }
        val collectTimings = APKConfig.DEBUG
        val startTime = System.currentTimeMillis()
        // Capacity nine matches the number of queues. When timings are not collected the list is
        // null, and drainQueue then skips its nanoTime calls.
        val timings = if (collectTimings) ArrayList<RenderTaskTiming>(9) else null
        // Queues are drained in this fixed order.
        var taskSize = 0
        taskSize += drainQueue(uiOnlyRenderTasks, "uiOnlyRenderTasks", timings)
        taskSize += drainQueue(animationRenderTasks, "animationRenderTasks", timings)
        taskSize += drainQueue(bindDataTasks, "bindDataTasks", timings)
        taskSize += drainQueue(renderNativeLayoutTasks, "renderNativeLayoutTasks", timings)
        taskSize += drainQueue(propsRenderTasks, "propsRenderTasks", timings)
        taskSize += drainQueue(propsRenderEndTasks, "propsRenderEndTasks", timings)
        taskSize += drainQueue(renderTextLayoutTasks, "renderTextLayoutTasks", timings)
        taskSize += drainQueue(appendViewTasks, "appendViewTasks", timings)
        taskSize += drainQueue(renderModifyViewTasks, "renderModifyViewTasks", timings)
        val cost = System.currentTimeMillis() - startTime
        val timingsMessage = if (collectTimings) formatTimings(timings ?: emptyList()) else ""
        UniLog.i("test", "executeRenderTasks taskSize:$taskSize  time:$cost $timingsMessage ${Thread.currentThread().name}")

    }

    /**
     * Checks the seven queues other than the UI-only and animation queues.
     */
    private fun hasPendingNonUiTasks(): Boolean {
        return propsRenderTasks.isNotEmpty()
                || propsRenderEndTasks.isNotEmpty()
                || renderNativeLayoutTasks.isNotEmpty()
                || renderTextLayoutTasks.isNotEmpty()
                || bindDataTasks.isNotEmpty()
                || appendViewTasks.isNotEmpty()
                || renderModifyViewTasks.isNotEmpty()
    }

    /**
     * True when any of the nine queues holds a task; execute uses it to skip an empty drain.
     */
    fun hasPendingUiTasks(): Boolean {
        return uiOnlyRenderTasks.isNotEmpty()
                || animationRenderTasks.isNotEmpty()
                || hasPendingNonUiTasks()
    }
}
