package io.dcloud.uniappxv.vue.vapor

import android.os.Handler
import android.os.Looper
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import java.util.concurrent.atomic.AtomicInteger

/** The kinds of render job: a render effect, a v-if branch switch, a v-for list patch. */
object RenderEffectSchedulerJobType {
    val RENDER_EFFECT: Number = 0
    val V_IF: Number = 1
    val V_FOR: Number = 2
}

/** The thread a render job runs on: the DOM thread (elements) or the main thread (native views). */
object UniSharedDataRunThread {
    val DOM: Number = 0
    val main: Number = 1
}

/**
 * An effect that renders: fn(true) on its first run, fn(false) on each run after a key it read
 * changed. Runs after a change are queued, once per change batch, on the thread runThread names.
 */
class RenderEffect(val vue: Vue, val reactivity: VueReactivity, var fn: (Boolean) -> Unit, val jobType: Number, val runThread: Number) {
    /**
     * Taken from one counter shared by all effects, so a later effect has a larger id. The flush
     * sorts by it.
     */
    private val id = ids.incrementAndGet()
    private var scope: EffectScope? = null
    /**
     * Set in run's finally, so only the first run gets fn(true), even if that run threw.
     */
    private var ran = false
    private var queued = false
    var active = true
        private set
    /** The dependency sets that hold this effect. */
    val deps = ArrayList<MutableSet<RenderEffect>>()
    val cleanups = ArrayList<() -> Unit>()

    fun initialize(scope: EffectScope?) {
        this.scope = scope
        scope?.effects?.add(this)
    }

    /** Runs fn under this effect, in its scope, collecting the keys it reads afresh. */
    fun run() {
        if (!active) return
        // The last run's cleanups go before the next run.
        runCleanups()
        // Drops the dependencies of the last run, so only keys read this time can trigger it
        // again.
        VueReactivity.untrack(this)
        val prevSub = reactivity.setActiveSub(this)
        // Effects and scopes made inside fn join this effect's scope.
        val prevScope = vue.setCurrentScope(scope)
        try {
            fn(!ran)
        } finally {
            ran = true
            vue.setCurrentScope(prevScope)
            reactivity.setActiveSub(prevSub)
        }
    }

    /** A key it read changed: queue a run. */
    fun trigger() {
        if (active) Scheduler.queue(this)
    }

    fun stop() {
        if (!active) return
        active = false
        VueReactivity.untrack(this)
        runCleanups()
        scope?.effects?.remove(this)
    }

    private fun runCleanups() {
        if (cleanups.isEmpty()) return
        val list = cleanups.toList()
        cleanups.clear()
        reactivity.cleanupEffect { list.forEach { it() } }
    }

    /**
     * Queued jobs per run thread. A flush runs v-if and v-for jobs before render effects, each
     * kind in creation order (outer before inner), then clears the flag words of the shared data
     * that changed, so the next change is seen alone.
     */
    private object Scheduler {
        private val queues = HashMap<Number, LinkedHashSet<RenderEffect>>()
        private val dirty = HashMap<Number, LinkedHashSet<UniSharedDataComponent>>()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun queue(effect: RenderEffect) {
            val thread = effect.runThread
            val post = synchronized(this) {
                // Already queued: this return leaves queue, so a job is queued only once per
                // flush.
                if (effect.queued) return
                effect.queued = true
                val q = queues.getOrPut(thread) { LinkedHashSet() }
                q.add(effect)
                // Only the first job in an empty queue posts a flush. Later jobs run in that same
                // flush.
                q.size == 1
            }
            if (post) {
                val flush = Runnable { flush(thread) }
                if (thread == UniSharedDataRunThread.DOM) ThreadManager.postToDom(flush) else mainHandler.post(flush)
            }
        }

        fun markDirty(data: UniSharedDataComponent) {
            // The data is recorded for every thread that has jobs queued now. With nothing queued
            // it is not recorded.
            synchronized(this) { queues.keys.forEach { dirty.getOrPut(it) { LinkedHashSet() }.add(data) } }
        }

        private fun flush(thread: Number) {
            while (true) {
                val jobs = synchronized(this) {
                    // Taking the queue out lets jobs triggered during this flush start a new
                    // queue, which the next turn of the loop runs.
                    val q = queues.remove(thread)
                    // Cleared before the jobs run, so a job that triggers itself is queued again.
                    q?.forEach { it.queued = false }
                    q
                } ?: break
                // The first sort key is 0 for v-if and v-for and 1 for render effects, then id. So
                // a render effect with id 2 runs after a v-for with id 5.
                jobs.sortedWith(compareBy({ if (it.jobType == RenderEffectSchedulerJobType.RENDER_EFFECT) 1 else 0 }, { it.id }))
                    .forEach { it.run() }
            }
            val changed = synchronized(this) { dirty.remove(thread) } ?: return
            // The flags are reset only once the queue stays empty, for all data marked for this
            // thread.
            changed.forEach { it._flag0 = 0 }
        }
    }

    companion object {
        private val ids = AtomicInteger()

        /** The shared data whose keys changed in the jobs now queued; its flags clear after them. */
        fun markDirty(data: UniSharedDataComponent) = Scheduler.markDirty(data)
    }
}
