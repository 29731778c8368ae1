/*
 * Swaps which block sits at the anchor inside a native view, using the same keyed switching as the
 * element variant but routed through updateBranch. Removal and insertion always target the parent
 * field, and no anchor is created here.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.vue.shared.isSame

class VueNativeViewDynamicFragment : DynamicFragment<UniNativeBaseView> {
    /** The native view it was inserted into; its branches go in and out of it. */
    var parent: UniNativeBaseView? = null

    constructor(vueInstance: VueNativeView, page: UniPage, anchorLabel: String = "", keyed: Boolean = false) : super(vueInstance, page, anchorLabel, keyed) {
        this.update = { bfc: BlockFnClass<UniNativeBaseView>?, o: Any? ->
            updateBranch(bfc, o);
        }
    }

    fun updateBranch(render: BlockFnClass<UniNativeBaseView>?, newKey: Any? = null) {
        val view = this.vueInstance as VueNativeView;
        // The block function serves as the key when none is given, so passing the same function
        // again skips the re-render.
        var key = newKey;
        if (key == null) {
            key = render;
        }
        if (isSame(key, this.current)) {
            return;
        }
        this.current = key;
        // The active subscriber is cleared during the switch and restored at the end.
        val prevSub = view.reactivity.setActiveSub();
        if (this.scope != null) {
            this.scope!!.stop();
            // The old scope is stopped before its nodes are removed from the parent.
            view.remove(this.nodes!!, this.parent);
        }
        if (render != null) {
            val scope = EffectScope(view);
            scope.initialize();
            this.scope = scope;
            this.nodes = this.runWithRenderContext(scope, {
                scope.run(fun(): Any? {
                    val v = render.fn(null);
                    // A null render result becomes an empty block, so nodes is never null
                    // afterwards.
                    return v ?: BlockVector<UniNativeBaseView>();
                }) ?: BlockVector<UniNativeBaseView>();
            });
            view.insert(this.nodes!!, this.parent, this.anchor);
        } else {
            this.scope = null;
            this.nodes = BlockVector<UniNativeBaseView>();
        }
        if (this.fallback != null && !view.isValidBlock(this.nodes!!)) {
            view.remove(this.nodes!!, this.parent);
            // The fallback reuses the branch scope or creates a new one, so the next switch stops
            // it too.
            if (this.scope == null) {
                val scope = EffectScope(view);
                scope.initialize();
                this.scope = scope;
            }
            this.nodes = this.runWithRenderContext(this.scope, {
                this.scope!!.run(fun(): Any? {
                    val vn = this.fallback!!.fn(null);
                    return vn ?: BlockVector<UniNativeBaseView>();
                }) ?: BlockVector<UniNativeBaseView>();
            });
            view.insert(this.nodes!!, this.parent, this.anchor);
        }
        view.reactivity.setActiveSub(prevSub);
    }
}
