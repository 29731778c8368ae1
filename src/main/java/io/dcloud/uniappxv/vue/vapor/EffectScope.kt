package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uts.UTSArray

/**
 * Owns the effects and child scopes made while it runs; stop() stops them all and runs the
 * cleanups registered with onScopeDispose.
 */
class EffectScope(val vue: Vue) {
    val cleanups: UTSArray<() -> Unit> = UTSArray()
    var cleanupsLength: Number = 0
    val effects = ArrayList<RenderEffect>()
    private val scopes = ArrayList<EffectScope>()
    private var parent: EffectScope? = null
    var active = true
        private set

    /** A scope that is not detached is a child of the active scope and stops with it. */
    fun initialize(detached: Boolean = false) {
        if (!detached) {
            // The parent is whatever scope is active when initialize is called, not when the scope
            // was built.
            parent = vue.activeEffectScope
            parent?.scopes?.add(this)
        }
    }

    /** Runs fn with this as the active scope; null once stopped. */
    fun <T> run(fn: () -> T): T? {
        if (!active) return null
        val prev = vue.setCurrentScope(this)
        try {
            return fn()
        } finally {
            // Restored even when fn throws.
            vue.setCurrentScope(prev)
        }
    }

    fun stop() {
        if (!active) return
        // Set first, so a stop reached again during the teardown returns at once.
        active = false
        // Iterates a copy, because each stopped effect removes itself from effects and each child
        // scope removes itself from scopes.
        effects.toList().forEach { it.stop() }
        effects.clear()
        scopes.toList().forEach { it.stop() }
        scopes.clear()
        cleanups.toList().forEach { it() }
        cleanups.clear()
        cleanupsLength = 0
        // Leaves the parent's list, so the parent never stops this scope a second time.
        parent?.scopes?.remove(this)
        parent = null
    }
}
