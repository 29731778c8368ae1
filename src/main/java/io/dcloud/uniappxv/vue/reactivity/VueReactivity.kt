package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uniappxv.vue.vapor.RenderEffect
import java.util.WeakHashMap

/**
 * Tracks which effect read which key of which shared data, and queues those effects when the key
 * changes. Each renderer (elements, native views) has its own; the active effect is the one that
 * is running on it now.
 */
class VueReactivity {
    /**
     * Each instance has its own, while deps in the companion is shared by all instances.
     */
    private var activeSub: RenderEffect? = null

    /** Records that the running effect, if any, read key of target. */
    fun track(target: Any, type: TrackOpTypes, key: Any?) {
        val sub = activeSub ?: return
        synchronized(deps) {
            val dep = deps.getOrPut(target) { HashMap() }.getOrPut(key) { LinkedHashSet() }
            // The link goes both ways so untrack can drop the effect from every key it read. A
            // repeat read adds nothing.
            if (dep.add(sub)) sub.deps.add(dep)
        }
    }

    /** Sets the running effect (none: tracking paused) and returns the one before. */
    fun setActiveSub(sub: Any? = null): Any? {
        val prev = activeSub
        // Anything other than a RenderEffect or null throws ClassCastException.
        activeSub = sub as RenderEffect?
        return prev
    }

    /** Runs fn with tracking paused, so the reads it makes subscribe no effect. */
    fun cleanupEffect(fn: () -> Unit) {
        val prev = setActiveSub()
        try {
            fn()
        } finally {
            // Restored even when fn throws.
            setActiveSub(prev)
        }
    }

    /** fn runs before the running effect runs again and when it stops. */
    fun onEffectCleanup(fn: () -> Unit, failSilently: Boolean) {
        val sub = activeSub
        if (sub != null) {
            sub.cleanups.add(fn)
        } else if (!failSilently) {
            throw IllegalStateException("onEffectCleanup() was called when there was no active effect to associate with.")
        }
    }

    companion object {
        /**
         * Weak keys: a target no longer referenced elsewhere drops its entries.
         */
        private val deps = WeakHashMap<Any, HashMap<Any?, LinkedHashSet<RenderEffect>>>()

        /** Queues every effect that read key of target. */
        fun trigger(target: Any, key: Any?) {
            // Copied under the lock, so the effects run outside it and may track or untrack while
            // running.
            val subs = synchronized(deps) { deps[target]?.get(key)?.toList() } ?: return
            subs.forEach { it.trigger() }
        }

        /** Forgets the effect's reads. */
        fun untrack(sub: RenderEffect) {
            synchronized(deps) {
                sub.deps.forEach { it.remove(sub) }
                sub.deps.clear()
            }
        }
    }
}
