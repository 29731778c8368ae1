/*
 * Holds the rendering context for a runtime: the current component instance, the slot owner, the
 * active effect scope, and a VueReactivity created in the constructor. setCurrentInstance,
 * setCurrentScope and swapCurrentSlotOwner each return the previous value so callers can restore
 * it after rendering. renderEffect and onScopeDispose attach work to whichever scope is active
 * when they are called, so that scope must be set first.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.shared.isNumber
import io.dcloud.uts.UTSArray
import io.dcloud.uts.inc
import kotlin.properties.Delegates

open class Vue {
    /**
     * Delegates.notNull throws if this is read before the constructor assigns it.
     */
    var __DEV__: Boolean by Delegates.notNull()
    @get:JvmName("reactivity")
    lateinit var reactivity: VueReactivity
    var activeEffectScope: EffectScope? = null
    @get:JvmName("currentInstance")
    var currentInstance: VaporComponentInstance? = null
    @get:JvmName("currentSlotOwner") @set:JvmName("currentSlotOwner")
    var currentSlotOwner: VaporComponentInstance? = null
    @get:JvmName("currentGenericInstance")
    val currentGenericInstance: VaporComponentInstance?
        get() = this.currentInstance
    val currentScope: EffectScope?
        get() = this.activeEffectScope
    @get:JvmName("scopeOwner")
    val scopeOwner: VaporComponentInstance?
        get() = this.currentSlotOwner ?: this.currentInstance

    open fun getCurrentInstance(): VaporComponentInstance? = currentInstance
    fun getCurrentGenericInstance(): VaporComponentInstance? = currentGenericInstance
    fun getScopeOwner(): VaporComponentInstance? = scopeOwner
    fun getReactivity(): VueReactivity = reactivity
    fun getCurrentSlotOwner(): VaporComponentInstance? = currentSlotOwner
    fun setCurrentSlotOwner(owner: VaporComponentInstance?): VaporComponentInstance? = swapCurrentSlotOwner(owner)

    constructor(dev: Boolean = false) {
        this.activeEffectScope = null;
        this.__DEV__ = dev;
        this.reactivity = VueReactivity();
    }

    fun cleanupEffect(fn: () -> Unit) {
        this.reactivity.cleanupEffect(fn);
    }

    /**
     * Returns an empty array unless the source is a UniSharedDataVFor or a number. A vFor source
     * is refreshed through getDirty before its data is wrapped.
     */
    fun normalizeSource(source: Any?): ResolvedSource {
        // FIXME 支持ref number
        var shared: UTSArray<Any?> = UTSArray()
        if (source is UniSharedData) {
            val vFor = source as? UniSharedDataVFor
            if (vFor != null) {
                vFor.getDirty(this.reactivity)
                shared = UTSArray.fromNative(vFor.data)
            }
        } else if (isNumber(source)) {
            // Fractions are truncated and the array counts from 1, so 3 gives [1, 2, 3] and 2.7
            // gives [1, 2]. Zero or a negative number leaves the array empty.
            val num = (source as Number).toInt()
            if (num > 0) {
                shared = UTSArray()
                var i = 0
                while (i < num) {
                    shared.push(i + 1)
                    i++
                }
            }
        }
        return ResolvedSource(shared, false, false);
    }

    fun onEffectCleanup(fn: () -> Unit, failSilently: Boolean = false) {
        this.reactivity.onEffectCleanup(fn, failSilently);
    }

    fun onScopeDispose(fn: () -> Unit, failSilently: Boolean = false) {
        if (this.activeEffectScope != null) {
            // The counter is increased with each push so it stays in step with the cleanups list.
            // With no active scope, the function is not registered.
            this.activeEffectScope!!.cleanups.push(fn);
            this.activeEffectScope!!.cleanupsLength++;
        } else if (__DEV__) {
        }
    }

    fun renderEffect(fn: (Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.main, noLifecycle: Boolean = false) {
        val e = RenderEffect(this, this.reactivity, fn, jobType, runThread);
        e.initialize(this.activeEffectScope);
        if (noLifecycle) {
            // With noLifecycle, the effect runs a wrapper that always passes true to fn.
            e.fn = {
                fn(true);
            };
        }
        e.run();
    }

    fun simpleSetCurrentInstance(instance: VaporComponentInstance?) {
        this.currentInstance = instance;
    }

    fun setCurrentInstance(instance: VaporComponentInstance?, reassignedScope: EffectScope? = null): Tuple2<VaporComponentInstance?, EffectScope?> {
        // An explicit scope takes precedence over the instance's own scope. When both are null,
        // the active scope becomes null.
        val s = reassignedScope ?: instance?.scope;
        // setCurrentScope captures the previous scope before the instance changes, and the
        // returned pair lets the caller restore both.
        val prev = Tuple2(this.currentInstance, this.setCurrentScope(s));
        this.simpleSetCurrentInstance(instance);
        return prev;
    }

    fun setCurrentScope(scope: EffectScope? = null): EffectScope? {
        val prev = this.activeEffectScope;
        this.activeEffectScope = scope;
        return prev;
    }

    fun swapCurrentSlotOwner(owner: VaporComponentInstance?): VaporComponentInstance? {
        val prev = this.currentSlotOwner;
        this.currentSlotOwner = owner;
        return prev;
    }
}
