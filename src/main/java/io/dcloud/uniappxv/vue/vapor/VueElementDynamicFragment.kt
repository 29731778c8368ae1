/*
 * Swaps which block is rendered in front of a comment anchor in an element tree. The update lambda
 * compares a key with the last one; the key is the explicit one or, if none, the block function
 * itself. On a change it stops the old scope, removes its nodes, renders the new branch through
 * renderBranch, and then renders the fallback if needed. Each branch gets its own EffectScope, so
 * everything it created stops at the next switch.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.vue.shared.isSame
import io.dcloud.uts.Map

class VueElementDynamicFragment : DynamicFragment<UniElement> {
    constructor(vueInstance: VueElement, page: UniPage, anchorLabel: String = "", keyed: Boolean = false) : super(vueInstance, page, anchorLabel, keyed) {
        this.anchor = page.createComment(anchorLabel);
        this.update = update@{ bfc: BlockFnClass<UniElement>?, o0: Any? ->
            val o = o0 ?: bfc
            if (isSame(o, this.current)) {
                return@update;
            }
            // current is updated before rendering, so a repeated call with the same key does
            // nothing.
            this.current = o;
            val vueInstance = this.vueInstance as VueElement;
            // The active subscriber is cleared for the switch, and the one returned here is
            // restored at the end.
            val prevSub = vueInstance.reactivity.setActiveSub();
            // When the anchor is not attached, parent is null, and nodes are then neither removed
            // nor inserted.
            val parent = if (this.anchor != null) (this.anchor as UniElement).parentElement else null;
            if (this.scope != null) {
                this.scope!!.stop();
                if (parent != null) {
                    vueInstance.remove(this.nodes!!, parent);
                }
            }
            renderBranch(bfc?.fn, null, parent, null);
            // The fallback is used only when the branch produced no valid block; the branch's
            // nodes are removed and the fallback runs in the branch's scope (a new one when the
            // branch has none), so both stop at the next switch.
            if (this.fallback != null && !vueInstance.isValidBlock(this.nodes!!)) {
                if (parent != null) {
                    vueInstance.remove(this.nodes!!, parent);
                }
                val scope = this.scope ?: EffectScope(vueInstance).also { it.initialize() };
                this.scope = scope;
                this.nodes = this.runWithRenderContext(scope, {
                    scope.run(fun(): Any? {
                        val fb = this.fallback;
                        return fb!!.fn(null);
                    });
                }) ?: BlockVector<UniElement>();
                if (parent != null) {
                    vueInstance.insert(this.nodes!!, parent, this.anchor);
                }
            }
            vueInstance.reactivity.setActiveSub(prevSub);
        };
    }

    /**
     * Without a render function, the fragment is left with no scope and an empty block. A null
     * render result also becomes an empty block.
     */
    fun renderBranch(render: ((UniSharedData?) -> Any?)?, transition: Any?, parent: UniElement?, instance: VueElementVaporComponentInstance?) {
        val vueInstance = this.vueInstance as VueElement;
        if (render != null) {
            val scope = EffectScope(vueInstance);
            scope.initialize();
            this.scope = scope;
            this.nodes = this.runWithRenderContext(scope, {
                scope.run({ render(null) });
            }) ?: BlockVector<UniElement>();
            if (parent != null) {
                // Only a single-element result gets the component's fallthrough attributes. That
                // effect is created inside the branch scope on the DOM thread, so it stops with
                // the branch.
                if (this.component != null && this.nodes is UniElement) {
                    val element = this.nodes as UniElement;
                    scope.run(fun() {
                        vueInstance.renderEffect(fun(isFirstRun: Boolean) {
                            vueInstance.applyFallthroughProps(this.component!!, element, this.component!!.getInheritAttrs(vueInstance.reactivity));
                        }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
                    })
                }
                vueInstance.insert(this.nodes!!, parent, this.anchor);
            }
        } else {
            this.scope = null;
            this.nodes = BlockVector<UniElement>();
        }
    }

    /**
     * Null when the fragment has no component.
     */
    override fun attrs(): Map<String, Any?>? {
        return this.component?._inheritAttrs;
    }
}
