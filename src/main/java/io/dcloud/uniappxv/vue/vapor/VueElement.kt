/*
 * Builds and patches a tree of UniElement nodes for compiled Vue vapor templates. It covers
 * components, dynamic components, v-if branches, keyed fragments, slots, plain elements, and two
 * v-for strategies: one that diffs and one that recycles blocks. Each create method first takes
 * the pending insertion parent and anchor and clears them. It then builds a block (an element, a
 * BlockVector, a fragment or a component instance) and wires a render effect that re-runs on
 * reactive change. Last, it inserts the block if a parent was pending. The recursive insert and
 * remove walk every kind of block. Per-element dynamic prop keys are kept in the element's ext map
 * so stale ones can be cleared later.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUnmount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUpdate
import io.dcloud.uniappxv.shareddata.createCompiledComponent
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.compareTo
import io.dcloud.uts.and
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.toString
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.slice
import io.dcloud.uts.substring
import io.dcloud.uniappxv.vue.shared.isSame

/**
 * Base for the element renderer, parameterised on UniElement; the dev flag goes straight to
 * VueTemplate.
 */
open class VueElement constructor(dev: Boolean = false) : VueTemplate<UniElement>(dev) {
    /**
     * Chooses which ext key setDynamicProps uses to track its keys, so fallthrough attrs and an
     * element's own dynamic props never clear each other's keys.
     */
    open var isApplyingFallthroughProps: Boolean = false
    /**
     * Runs setDynamicProps with the flag raised, so the keys land under the fallthrough key
     * "$dprops$" instead of "$dprops". The flag is lowered again afterwards.
     */
    open fun applyFallthroughProps(component: UniSharedDataComponent?, el: UniElement, attrs: Map<String, Any>?): Unit {
        this.isApplyingFallthroughProps = true;
        this.setDynamicProps(component, el, attrs);
        this.isApplyingFallthroughProps = false;
    }
    /**
     * Creates, sets up and optionally mounts a component instance. rawProps and isSingleRoot are
     * accepted but not read here. The insertion state is copied before it is reset, because setup
     * can create nested blocks that would overwrite it.
     */
    open fun createComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueElementVaporComponentInstance {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        val instance = VueElementVaporComponentInstance(component, rawSlots, this);
        instance.initialize();
        // The component's context is taken from the enclosing scope owner's component, when there
        // is one.
        if (component != null) {
            component.set_ctx(this.getScopeOwner()?.component);
        }
        // The slot owner is cleared while the component sets up, so its own template does not
        // resolve slots against the outer owner. The previous owner is restored right after.
        var prev = this.setCurrentSlotOwner(null);
        this.setupComponent(instance, component);
        this.setCurrentSlotOwner(prev);
        // Ties the instance's unmount to disposal of the current effect scope, so tearing down the
        // enclosing block also unmounts this component.
        onScopeDispose(fun(){ this.unmountComponent(instance) }, true);
        // With no pending parent, the instance is returned unmounted. A later insert call mounts
        // it on first insertion, because insert checks isMounted.
        if (parentNode != null) {
            this.mountComponent(instance, parentNode, anchor);
        }
        return instance;
    }
    /**
     * Resolves comp into a block. A string tag first tries a compiled component and otherwise
     * falls back to createPlainElement, which always builds a view element whatever the tag text
     * is. A null comp also gives a view. Any other value is cast to UniSharedDataComponent and
     * created as a component.
     */
    open fun createComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any {
        if (UTSAndroid.`typeof`(comp) == "string") {
            // a tag naming a compiled component gets that component
            val compiled = createCompiledComponent(comp as String, this.getScopeOwner()?.component, rawProps);
            if (compiled != null) {
                return this.createComponent(compiled, rawProps, rawSlots, isSingleRoot);
            }
            return this.createPlainElement(page, comp as String, rawProps, rawSlots, isSingleRoot);
        }
        if (comp == null) {
            return this.createPlainElement(page, "view", rawProps, rawSlots, isSingleRoot);
        }
        return this.createComponent(comp as UniSharedDataComponent, rawProps, rawSlots, isSingleRoot);
    }
    /**
     * Renders whichever component getter returns into one dynamic fragment. The fragment's content
     * is replaced each time the effect re-runs.
     */
    open fun createDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueElementDynamicFragment {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        // In dev builds the fragment carries a "dynamic-component" label. The label does not
        // change how updates are performed.
        val fragment = if (__DEV__) {
            VueElementDynamicFragment(this, page, "dynamic-component");
        } else {
            VueElementDynamicFragment(this, page);
        }
        // getter is read inside the effect, so a reactive change to the chosen component re-runs
        // it. The block function is rebuilt around the new value and handed to fragment.update.
        val effectFn = fun(_: Boolean){
            val component = getter();
            fragment.update(BlockFnClass(fun(_: UniSharedData?): Any? { return this.createComponentWithFallback(page, component, rawProps, rawSlots, isSingleRoot); }), null);
        }
        // With once, the effect runs a single time directly and is never scheduled, so later
        // changes to getter's sources are not followed.
        if (once) {
            effectFn(true);
        } else {
            this.renderEffect(effectFn, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
        }
        if (parentNode != null) {
            this.insert(fragment, parentNode, anchor);
        }
        return fragment;
    }
    /**
     * Renders a list from src and keeps its rendered blocks in env.oldBlocks. Each effect run
     * diffs the new source against those blocks. Blocks are matched by key when getKey is given
     * and by position otherwise. The result is a ForFragment whose anchor comment marks the end of
     * the list.
     */
    open fun createFor(page: UniPage, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getKey: ((item: Any?, key: Any?, index: Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniElement> {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        // The slot owner current at creation time is saved, so later patches, which run from the
        // scheduler, render new items under the same owner.
        val instance = this.getCurrentSlotOwner();
        this.resetInsertionState();
        val env = CreateElementForEnv();
        // The "for" comment is the list's end marker. Items appended at the end, and the fallback
        // view, are inserted before it.
        env.parentAnchor = page.createComment("for");
        val fragment = ForFragment<UniElement>(env.oldBlocks);
        fragment.anchor = env.parentAnchor!!;
        // Flags are bit sets. FAST_REMOVE is read here but not used further in this method;
        // IS_COMPONENT means items get no EffectScope of their own.
        val fastRemove = flags.and(VaporVForFlags.FAST_REMOVE) > 0;
        val isComponent = flags.and(VaporVForFlags.IS_COMPONENT) > 0;
        // Renders one item into env.newBlocks at index and returns its ForBlock. A null
        // parentAnchor means insert before the list's end comment. fromTuple reuses an item
        // already fetched by the diff, and a non-null keyHint is used as the key without calling
        // getKey.
        val invokeRender = fun(source: ResolvedSource, index: Number, parentAnchor: UniElement?, fromTuple: Tuple3<Any?, Any?, Number>?, keyHint: Any?): ForBlock {
            val insertAnchor = parentAnchor ?: env.parentAnchor!!;
            val tuple = fromTuple ?: getItem(source, index);
            val item = tuple.first;
            val key = tuple.second;
            val idx = tuple.third;
            // Example: with keyHint "a" the key is "a". With keyHint null and getKey set, the key
            // is getKey's result. With both null, the key is null.
            val blockKey = if (keyHint == null && getKey != null) getKey(item, key, idx) else keyHint;
            // env.currentKey is set before renderItem runs, so anything created during rendering
            // can see which key it belongs to.
            env.currentKey = blockKey;
            var scope: EffectScope? = null;
            val nodes: Any?;
            // Non-component items render inside a fresh EffectScope, so disposeBlock can stop
            // every effect the item created. Component items keep their effects under the
            // component's own scope.
            if (isComponent) {
                nodes = renderItem(item, key, idx);
            } else {
                scope = EffectScope(this);
                scope.initialize();
                nodes = scope.run { renderItem(item, key, idx) };
            }
            // A null render result becomes an empty BlockVector, so insert and remove can walk the
            // block without null checks.
            val forBlock = ForBlock(nodes ?: BlockVector<UniElement>(), scope, item, key, idx, blockKey);
            env.newBlocks.children.set(index, forBlock);
            // On the first run env.parent is still null, so nothing is inserted here. Those nodes
            // reach the tree when the whole fragment is inserted.
            if (env.parent != null) {
                this.insert(forBlock.nodes, env.parent!!, insertAnchor);
            }
            return forBlock;
        };
        // Writes the new item, key and index into a reused block. Each field is written only when
        // it changed. The key ref is taken only when it is a number or string, and a null index is
        // ignored.
        val updateRefs = fun(block: Any?, itemRef: Any?, keyRef: Any?, indexRef: Number?) {
            val forBlock = block as ForBlock;
            if (!isSame(itemRef, forBlock.itemRef)) {
                forBlock.itemRef = itemRef;
            }
            if ((UTSAndroid.`typeof`(keyRef) == "number" || UTSAndroid.`typeof`(keyRef) == "string") && keyRef != forBlock.keyRef) {
                forBlock.keyRef = keyRef!!;
            }
            if (indexRef != null && indexRef != forBlock.indexRef) {
                forBlock.indexRef = indexRef;
            }
        };
        // Releases a block. Non-component blocks have their scope stopped, and the nodes are
        // removed from env.parent unless doRemove is explicitly false. doDisposal has no effect.
        val disposeBlock = fun(block: Any?, doRemove: Boolean?, doDisposal: Boolean?) {
            val forBlock = block as ForBlock;
            if (!isComponent) {
                forBlock.scope!!.stop();
            }
            if (doRemove == null || doRemove) {
                this.remove(forBlock.nodes, env.parent!!);
            }
            if (doDisposal == null || doDisposal) {
            }
        };
        // One render pass. It normalises the source, builds env.newBlocks sized to the new length,
        // then either mounts everything (first run) or patches against env.oldBlocks.
        val effectFn = fun(_: Boolean){
            val source = this.normalizeSource(src());
            val newLength = source.values.length.toInt();
            val oldLength = env.oldBlocks.children.length.toInt();
            env.newBlocks = BlockVector<UniElement>();
            // The array is pre-filled with "" as a placeholder. The branch below writes every
            // index from 0 to newLength - 1 before the array is used.
            env.newBlocks.children = UTSArray<Any?>(newLength, "");
            // The active subscriber is swapped out while items render and put back at the end, so
            // reads made by item rendering are not tracked by this list effect.
            val prevSub = this.getReactivity().setActiveSub();
            // set when the fallback view replaced an emptied list
            var showFallback = false;
            // The first run renders every item in order with no diffing. env.parent is still
            // unknown, so the nodes only live inside the fragment until it is inserted.
            if (!env.isMounted) {
                env.isMounted = true;
                for(i in 0 until newLength) {
                    invokeRender(source, i, null, null, null);
                }
            } else {
                // patch
                val prevSlotOwner = this.setCurrentSlotOwner(instance);
                // The real parent is found lazily from the end comment's parent, once the fragment
                // has been placed in the tree.
                if (env.parent == null && env.parentAnchor != null) {
                    env.parent = env.parentAnchor!!.getParentElement();
                }
                // The list was empty before, so every item is mounted in order. If a fallback view
                // was showing in slot 0 of fragment.nodes, it is removed first.
                if (oldLength == 0) {
                    // mount all
                    if (fragment.fallback != null && fragment.nodes is BlockVector<*>) {
                        // fragment.nodes holds one child in slot 0. That child is either the block
                        // vector of items or the fallback block put there when the list emptied.
                        val fragmentNodes = fragment.nodes!! as BlockVector<*>;
                        if (fragmentNodes.children.length > 0) {
                            // 清空空态节点
                            val child = fragmentNodes.children[0]!!;
                            if (child is BlockVector<*> && child.children.length > 0 && env.parent != null) {
                                this.remove(child, env.parent!!);
                            }
                        }
                    }
                    for(i in 0 until newLength) {
                        invokeRender(source, i, null, null, null);
                    }
                } else if (newLength == 0) {
                    // remove all
                    for(i in 0 until oldLength) {
                        // Every old block is stopped and removed. doDisposal is false here.
                        disposeBlock(env.oldBlocks.children[i]!!, true, false);
                    }
                    // When a fallback exists and the parent is known, its block replaces slot 0 of
                    // fragment.nodes and is inserted before the end comment. showFallback then
                    // makes env.oldBlocks empty, so the next run takes the oldLength == 0 branch
                    // and clears the fallback.
                    if (fragment.fallback != null && env.parent != null) {
                        val block = fragment.fallback!!.fn(null);
                        (fragment.nodes!! as BlockVector<*>).children.set(0, block);
                        this.insert(block!!, env.parent!!, env.parentAnchor!!);
                        showFallback = true;
                    }
                } else if (getKey != null) {
                    // has getKey callback
                    val commonLength = Math.min(oldLength, newLength) as Int;
                    // Both arrays are pre-filled with placeholder tuples at their largest possible
                    // size, then trimmed to the used count further down.
                    val oldKeys = UTSArray<Any?>(oldLength, Tuple2<Any?, Number>(null, 0));
                    val queue = UTSArray<Any?>(newLength, Tuple3<Number, Any?, Any?>(0, Tuple3<Any?, Any?, Any?>(null, null, null), null));
                    // keep the common tail
                    var tailLength = 0;
                    // The tail is matched from the end of both lists. Example: old keys [a,b,c,d]
                    // and new keys [b,a,d] give a tail of 1 (d). The next pair, new a against old
                    // c, stops the loop.
                    while (tailLength < commonLength) {
                        val newIndex = newLength - tailLength - 1;
                        val item = getItem(source, newIndex);
                        val key = getKey(item.first, item.second, item.third);
                        val oldBlock = env.oldBlocks.children[oldLength - tailLength - 1]!!;
                        if ((oldBlock as ForBlock).key != key) {
                            break;
                        }
                        updateRefs(oldBlock, item.first, item.second, item.third);
                        env.newBlocks.children.set(newIndex, oldBlock);
                        tailLength++;
                    }
                    // Continuing the example: commonLength 3 and tailLength 1 give headLength 2,
                    // oldEnd 3 and newEnd 2.
                    val headLength = commonLength - tailLength;
                    val oldEnd = oldLength - tailLength;
                    val newEnd = newLength - tailLength;
                    var queueLength = 0;
                    var oldKeysLength = 0;
                    // Head positions are compared pairwise. A match is reused in place. A mismatch
                    // queues the new item and records the old key, as in the example: queue (0,b)
                    // and (1,a), oldKeys (a,0) and (b,1).
                    for(i in 0 until headLength) {
                        val item = getItem(source, i);
                        val key = getKey(item.first, item.second, item.third);
                        val oldBlock = env.oldBlocks.children[i]!!;
                        val oldKey = (oldBlock as ForBlock).key;
                        if (oldKey == key) {
                            env.newBlocks.children.set(i, oldBlock);
                            updateRefs(oldBlock, item.first, item.second, item.third);
                        } else {
                            queue.set(queueLength, Tuple3<Number, Any?, Any?>(i, item, key));
                            oldKeys.set(oldKeysLength, Tuple2<Any?, Number>(oldKey, i));
                            oldKeysLength++;
                            queueLength++;
                        }
                    }
                    // Old blocks between the head and the kept tail are added to oldKeys. In the
                    // example that adds (c,2).
                    for(i in headLength until oldEnd) {
                        val oldBlock = env.oldBlocks.children[i]!!;
                        oldKeys.set(oldKeysLength, Tuple2<Any?, Number>((oldBlock as ForBlock).key, i));
                        oldKeysLength++;
                    }
                    // New items between the head and the kept tail are queued. In the example the
                    // range 2 until 2 is empty.
                    for(i in headLength until newEnd) {
                        val item = getItem(source, i);
                        val key = getKey(item.first, item.second, item.third);
                        queue.set(queueLength, Tuple3<Number, Any?, Any?>(i, item, key));
                        queueLength++;
                    }
                    queue.length = queueLength;
                    oldKeys.length = oldKeysLength;
                    // Builds key to old index; in the example {a:0, b:1, c:2}. If two old blocks
                    // share a key, the later one wins, because set overwrites.
                    val oldKeyIndexMap = Map<Any?, Number>();
                    for(entry in resolveUTSValueIterator(oldKeys)) {
                        val oldKey = entry!! as Tuple2<Any?, Number>;
                        oldKeyIndexMap.set(oldKey.first, oldKey.second);
                    }
                    val moveOrMountBlocks = UTSArray<BaseOper>(queue.length, BaseOper(0));
                    var operationCount = 0;
                    var mountCount = 0;
                    // The queue is read from its end, so moveOrMountBlocks lists operations from
                    // the highest new index down. Each later step can then anchor on a successor
                    // that is already placed.
                    for(j in queue.length.toInt() - 1 downTo 0) {
                        val queued = queue[j]!! as Tuple3<Number, Tuple3<Any?, Any?, Number>, Any?>;
                        val index = queued.first;
                        val item = queued.second;
                        val key = queued.third;
                        // A found key reuses that old block at the new index and is deleted from
                        // the map. In the example a moves from 0 to 1 and b from 1 to 0, leaving
                        // only c.
                        val oldIndex = oldKeyIndexMap.get(key) as Number?;
                        if (oldIndex != null) {
                            oldKeyIndexMap.delete(key);
                            val oldBlock = env.oldBlocks.children[oldIndex]!!;
                            env.newBlocks.children.set(index, oldBlock);
                            updateRefs(oldBlock, item.first, item.second, item.third);
                            moveOrMountBlocks.set(operationCount, MoveOper(index, oldBlock as ForBlock));
                            operationCount++;
                        } else {
                            mountCount++;
                            moveOrMountBlocks.set(operationCount, MountOper(index, source, item, key));
                            operationCount++;
                        }
                    }
                    // old blocks whose key is gone
                    for(entry in resolveUTSValueIterator(oldKeyIndexMap)) {
                        val oldIndex = (entry as UTSArray<Any?>)[1]!! as Number;
                        disposeBlock(env.oldBlocks.children[oldIndex], null, null);
                    }
                    // When every operation is a mount, no old block moves, so each new block is
                    // simply rendered in front of the block at index + 1.
                    if (operationCount == mountCount) {
                        // only new blocks, mount each before its successor
                        for(k in 0 until moveOrMountBlocks.length.toInt()) {
                            val operation = moveOrMountBlocks[k]!! as MountOper;
                            val item = operation.item!!;
                            var insertAnchor: UniElement?;
                            // The successor at index + 1 is already in newBlocks, because
                            // operations run from the highest index down. The last index uses the
                            // end comment instead.
                            if (operation.index < newLength - 1) {
                                insertAnchor = normalizeAnchor((env.newBlocks.children[operation.index + 1]!! as ForBlock).nodes);
                            } else {
                                insertAnchor = env.parentAnchor!!;
                            }
                            invokeRender(operation.source!!, operation.index, insertAnchor, item, operation.key);
                        }
                    } else if (moveOrMountBlocks.length > 0) {
                        // Mixed moves and mounts. First the old blocks that survive are linked in
                        // their old order through prev and next. maybePriorBlock ends on the last
                        // survivor, and nextOldBlock on the old block after it, or null.
                        var nextOldBlock = env.oldBlocks.children[0] as ForBlock?;
                        var maybePriorBlock: BaseForBlock? = null;
                        var k = 0;
                        // link the kept old blocks in order
                        while (k < oldLength) {
                            val oldBlock = env.oldBlocks.children[k]!! as ForBlock;
                            if (oldKeyIndexMap.has(oldBlock.key)) {
                                k++;
                                continue;
                            }
                            // prevAnchor becomes the old block just after the previous survivor.
                            // That is the block itself when nothing was removed in between, or an
                            // already removed block otherwise, which the attachment checks below
                            // handle.
                            oldBlock.prevAnchor = nextOldBlock;
                            k++;
                            if (k < env.oldBlocks.children.length) {
                                nextOldBlock = env.oldBlocks.children[k]!! as ForBlock;
                            } else {
                                nextOldBlock = null;
                            }
                            if (maybePriorBlock != null) {
                                maybePriorBlock.next = oldBlock;
                                oldBlock.prev = maybePriorBlock;
                            }
                            maybePriorBlock = oldBlock;
                        }
                        for(entry in resolveUTSValueIterator(moveOrMountBlocks)) {
                            val operation = entry!! as BaseOper;
                            val index = operation.index;
                            // Any block that is not the last one is placed before its new
                            // successor. The anchor comes from the successor's prevAnchor, falling
                            // back to the successor's own first node when that anchor is gone or
                            // detached.
                            if (index < newLength - 1) {
                                val next = env.newBlocks.children[index + 1]!! as ForBlock;
                                var insertAnchor = normalizeAnchor(next.prevAnchor!!.nodes);
                                if (insertAnchor == null || insertAnchor.getParentElement() == null) {
                                    insertAnchor = normalizeAnchor(next.nodes);
                                }
                                if (operation is MountOper) {
                                    val mountItem = operation.item!!;
                                    // A new block is rendered before the anchor and spliced into
                                    // the link chain between the successor's prev and the
                                    // successor.
                                    moveLink(invokeRender(operation.source!!, index, insertAnchor, mountItem, operation.key), next.prev, next);
                                    continue;
                                }
                                val move = operation as MoveOper;
                                // A moved block that is already linked right before its successor
                                // is left alone. Only out-of-place blocks are re-inserted and
                                // relinked.
                                if (move.block.next !== next) {
                                    this.insert(move.block.nodes!!, env.parent, insertAnchor);
                                    moveLink(move.block, next.prev, next);
                                }
                                continue;
                            }
                            // The last index is appended before the end comment and linked after
                            // maybePriorBlock, which becomes the new tail of the chain.
                            if (operation is MountOper) {
                                val mountItem = operation.item!!;
                                val mounted = invokeRender(operation.source!!, index, env.parentAnchor!!, mountItem, operation.key);
                                moveLink(mounted, maybePriorBlock!!, null);
                                maybePriorBlock = mounted;
                                continue;
                            }
                            val move = operation as MoveOper;
                            // A moved block with no next link is already last, so it is not moved.
                            // Otherwise it goes before nextOldBlock's first node, or before the
                            // end comment when that node is missing or detached.
                            if (move.block.next != null) {
                                var insertAnchor: UniElement?;
                                if (nextOldBlock != null) {
                                    insertAnchor = normalizeAnchor(nextOldBlock.nodes!!);
                                } else {
                                    insertAnchor = env.parentAnchor!!;
                                }
                                if (insertAnchor == null || insertAnchor.getParentElement() == null) {
                                    insertAnchor = env.parentAnchor!!;
                                }
                                this.insert(move.block.nodes!!, env.parent!!, insertAnchor);
                                moveLink(move.block, maybePriorBlock, null);
                                maybePriorBlock = move.block as ForBlock;
                            }
                        }
                        // The temporary links are cleared on every kept block, so the next patch
                        // starts from clean state.
                        for(entry in resolveUTSValueIterator(env.newBlocks.children)){
                            val block = entry!! as ForBlock;
                            block.prevAnchor = null;
                            block.next = null;
                            block.prev = null;
                        }
                    }
                } else {
                    // common sequence+mount / common sequence+unmount
                    val commonLength = Math.min(newLength, oldLength) as Int;
                    for(i in 0 until commonLength) {
                        val item = getItem(source, i);
                        val oldBlock = env.oldBlocks.children[i]!!;
                        env.newBlocks.children.set(i, oldBlock);
                        // The key and index are passed as null, so updateRefs leaves the block's
                        // key and index refs as they were.
                        updateRefs(oldBlock, item.first, null, null);
                    }
                    for(i in oldLength until newLength) {
                        invokeRender(source, i, null, null, null);
                    }
                    for(i in newLength until oldLength) {
                        disposeBlock(env.oldBlocks.children[i]!!, null, null);
                    }
                }
                this.setCurrentSlotOwner(prevSlotOwner);
            }
            // Commits the pass. The new blocks become the old ones, and fragment.nodes is rebuilt
            // as a one-slot vector holding them. The fallback branch later replaces that slot.
            if (!showFallback) {
                env.oldBlocks = env.newBlocks;
                val newBlock = BlockVector<UniElement>();
                newBlock.children.push(env.newBlocks);
                fragment.nodes = newBlock;
            } else {
                env.oldBlocks = BlockVector<UniElement>();
            }
            this.getReactivity().setActiveSub(prevSub);
        };
        // The ONCE flag renders the list a single time with no scheduled effect, so later source
        // changes are ignored.
        if (flags.and(VaporVForFlags.ONCE) != 0) {
            effectFn(true);
        } else {
            this.renderEffect(effectFn, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.DOM);
        }
        if (parentNode != null) {
            this.insert(fragment, parentNode, anchor);
        }
        return fragment;
    }
    /**
     * Turns a v-for source into an array of slot values, calling getSlot once per normalised entry
     * with item, key and index. A null source gives an empty array.
     */
    open fun <T> createForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> T): UTSArray<T> {
        var res = UTSArray<T>();
        if (rawSource != null) {
            var source = this.normalizeSource(rawSource);
            for(i in 0 until source.values.length.toInt()) {
                var tuple = getItem(source, i);
                res.push(getSlot(tuple.first, tuple.second, tuple.third));
            }
        }
        return res;
    }
    /**
     * Renders b1 or b2 depending on condition. With once, the branch is chosen a single time, and
     * an empty BlockVector is used when the condition is falsy and b2 is absent. Otherwise a
     * dynamic fragment is updated by a V_IF effect.
     */
    open fun createIf(page: UniPage, condition: () -> Any?, b1: (props: UniSharedData?) -> Any?, b2: ((props: UniSharedData?) -> Any?)? = null, once: Boolean = false): Any? {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        var res: Any?;
        if (once) {
            if (isTruthy(condition())) {
                res = b1(null);
            } else if (b2 != null) {
                res = b2(null);
            } else {
                res = BlockVector<UniElement>();
            }
        } else {
            val fragment = if (__DEV__) {
                VueElementDynamicFragment(this, page, "if");
            } else {
                VueElementDynamicFragment(this, page);
            }
            val renderFn = BlockFnClass<UniElement>(b1);
            val eRenderFn = if (b2 != null) {
                BlockFnClass<UniElement>(b2);
            } else {
                null;
            };
            val effectFn = fun(_: Boolean) {
                // condition is read inside the effect, so its dependencies re-trigger the switch.
                // A falsy result passes eRenderFn, which is null when there is no else branch.
                fragment.update(if (!isTruthy(condition())) eRenderFn else renderFn, null);
            };
            this.renderEffect(effectFn, RenderEffectSchedulerJobType.V_IF, UniSharedDataRunThread.DOM);
            res = fragment;
        }
        if (parentNode != null) {
            this.insert(res!!, parentNode, anchor);
        }
        return res;
    }
    /**
     * Renders render into one dynamic fragment and passes the current key to fragment.update on
     * each effect run. A null key function passes a null key. Reads made by the key function are
     * tracked, so changing it re-runs the update.
     */
    open fun createKeyedFragment(page: UniPage, key: (() -> Any?)?, render: (props: UniSharedData?) -> Any?): Any {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        val fragment = if (__DEV__) {
            VueElementDynamicFragment(this, page, "keyed", true);
        } else {
            VueElementDynamicFragment(this, page, "", true);
        }
        val renderFn = BlockFnClass<UniElement>(render);
        val effectFn = fun(_: Boolean) {
            fragment.update(renderFn, key?.invoke());
        };
        this.renderEffect(effectFn, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
        if (parentNode != null) {
            this.insert(fragment, parentNode, anchor);
        }
        return fragment;
    }
    /**
     * Builds a view element and fills it from the default slot. The comp string, rawProps and once
     * are not read here. rawSlots entries are key and function pairs, except "$", which holds the
     * array of dynamic slot producers.
     */
    open fun createPlainElement(page: UniPage, comp: String, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): Any {
        var parent = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        var res = page.createViewElement();
        // "$root" marks the element for getRootElement, which returns a dynamic fragment's node as
        // the root when that key is present. isSingleRoot is stored as the value.
        res.getExt().set("\$root", isSingleRoot);
        if(rawSlots != null) {
            // The "$" entry means slots can change. The slots map is rebuilt inside an effect, so
            // the default slot chosen by getSlot is re-resolved whenever the dynamic slot
            // producers change.
            if(rawSlots.has("$")) {
                // 动态插槽
                val fragment = if (__DEV__) {
                    VueElementDynamicFragment(this, page, "slot");
                } else {
                    VueElementDynamicFragment(this, page);
                };
                val renderSlotFragment = fun(){
                    val slots = Map<String, Any>();
                    for(entry in resolveUTSValueIterator(rawSlots)){
                        val item = entry as UTSArray<Any?>;
                        val key = item[0] as String;
                        val fn = item[1]!!;
                        if(key == "$"){
                            slots.set(key, fn as UTSArray<Any>);
                            continue;
                        }
                        val slot = VaporSlotClass(fn.toFn1());
                        slots.set(key, slot);
                    }
                    var slot = this.getSlot(slots, "default");
                    fragment.update(slot, null);
                };
                // The fragment is inserted into the new element with a null anchor, before the
                // element itself is placed in its parent.
                this.renderEffect(fun(_: Boolean){ renderSlotFragment() }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
                this.insert(fragment, res, null);
            }else {
                // 静态插槽
                val slots = Map<String, Any>();
                // Static slots are resolved once. The default slot, if any, is rendered with null
                // props and inserted into the element. A missing default slot leaves the element
                // empty.
                for(entry in resolveUTSValueIterator(rawSlots)){
                    val item = entry as UTSArray<Any?>;
                    val key = item[0] as String;
                    val fn = item[1]!!;
                    if(key == "$"){
                        slots.set(key, fn as UTSArray<Any>);
                        continue;
                    }
                    val slot = VaporSlotClass(fn.toFn1());
                    slots.set(key, slot);
                }
                val slot = this.getSlot(slots, "default");
                if(slot != null){
                    this.insert(slot.fn(null)!!, res, null);
                }
            }
        };

        if (parent != null) {
            this.insert(res, parent, anchor);
        }
        return res;
    }
    /**
     * A v-for that recycles blocks. Instead of diffing, it applies the unmount, mount and update
     * lists carried by a UniSharedDataVFor source. Removed blocks whose type is a string go into a
     * pool by type and are reused by later mounts of the same type. getType must be provided,
     * since invokeRender calls it without a null check.
     */
    open fun createRecycleFor(page: UniPage, reassignedRecycleContext: ElementRecycleContext?, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getKey: ((item: Any?, key: Any?, index: Number?) -> Any?)? = null, getType: ((item: Any?, key: Any?, index: Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniElement> {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        val instance = this.getCurrentSlotOwner();
        this.resetInsertionState();
        val env = CreateElementForEnv();
        env.parentAnchor = page.createComment("for");
        val fragment = ForFragment<UniElement>(env.oldBlocks);
        fragment.anchor = env.parentAnchor!!;
        val isComponent = flags.and(VaporVForFlags.IS_COMPONENT) > 0;
        // A context passed in from outside is used as is. Otherwise a fresh ElementRecycleContext
        // is created. rc is not read again in this method.
        var rc = if (reassignedRecycleContext != null) {
            reassignedRecycleContext;
        } else {
            ElementRecycleContext();
        };
        // free blocks by type
        val pool = Map<Any?, Any?>();
        // Only blocks whose type is a string are pooled. Any other type is dropped after disposal.
        val registerBlock = fun(block: RecycleForBlock) {
            val type = block.type;
            if (UTSAndroid.`typeof`(type) != "string") {
                return;
            }
            if (!pool.has(type)) {
                pool.set(type, UTSArray<RecycleForBlock>());
            }
            (pool.get(type)!! as UTSArray<RecycleForBlock>).push(block);
        };
        // Pops the most recently pooled block of this type, and overwrites its refs and key with
        // the new item's values. An empty or missing list, or a non-string type, gives null.
        val takeBlock = fun(type: Any?, itemRef: Any?, keyRef: Any?, indexRef: Number?, key: Any?): RecycleForBlock? {
            if (UTSAndroid.`typeof`(type) != "string") {
                return null;
            }
            val freeList = pool.get(type) as UTSArray<Any?>?;
            if (freeList != null && freeList.length > 0) {
                val cached = freeList[freeList.length - 1] as RecycleForBlock;
                freeList.length = freeList.length - 1;
                cached.itemRef = itemRef;
                cached.keyRef = keyRef;
                cached.indexRef = indexRef;
                cached.key = key;
                return cached;
            }
            return null;
        };
        val invokeRender = fun(source: ResolvedSource, index: Number, parentAnchor: UniElement?, fromTuple: Tuple3<Any?, Any?, Number>?, keyHint: Any?): RecycleForBlock {
            val insertAnchor = parentAnchor ?: env.parentAnchor!!;
            val tuple = fromTuple ?: getItem(source, index);
            val itemRef = tuple.first;
            val keyRef = tuple.second;
            val indexRef = tuple.third;
            var blockKey: Any?;
            // Key order: getKey if present, then a numeric keyRef as a base-10 string, then
            // keyHint. Example: with no getKey and keyRef 7, the key is "7".
            if (getKey != null) {
                blockKey = getKey(itemRef, keyRef, indexRef);
            } else if (UTSAndroid.`typeof`(keyRef) == "number") {
                blockKey = (keyRef as Number?).toString(10);
            } else {
                blockKey = keyHint;
            }
            val type = getType!!(itemRef, keyRef, indexRef);
            val pooled = takeBlock(type, itemRef, keyRef, indexRef, blockKey);
            // A pooled block is reinserted as it is, without calling renderItem. Its kept scope is
            // what brings its nodes up to date with the new refs.
            if (pooled != null) {
                env.newBlocks.children.set(index, pooled);
                if (env.parent != null) {
                    this.insert(pooled.nodes, env.parent, insertAnchor);
                }
                return pooled;
            }
            env.currentKey = blockKey;
            var scope: EffectScope? = null;
            val tpl: Any?;
            if (isComponent) {
                tpl = renderItem(itemRef, keyRef, indexRef);
            } else {
                scope = EffectScope(this);
                scope.initialize();
                tpl = scope.run { renderItem(itemRef, keyRef, indexRef) };
            }
            val n = RecycleForBlock(tpl ?: BlockVector<UniElement>(), scope, itemRef, keyRef, indexRef, blockKey, type);
            env.newBlocks.children.set(index, n);
            if (env.parent != null) {
                this.insert(n.nodes, env.parent, insertAnchor);
            }
            return n;
        };
        val disposeBlock = fun(block: Any?, doRemove: Boolean?, doDisposal: Boolean?) {
            val rb = block as RecycleForBlock;
            // A block that goes to the pool (a string type) keeps its scope, so its nodes still
            // follow what they read once reused; any other block is dropped and stopped.
            if (!isComponent && UTSAndroid.`typeof`(rb.type) != "string") {
                rb.scope!!.stop();
            }
            if (doRemove == null || doRemove) {
                // Removal passes keepalive true, so the nodes are detached but not destroyed,
                // which lets pooled blocks be reinserted later.
                this.remove(rb.nodes, env.parent, true);
            }
            registerBlock(rb);
            if (doDisposal == null || doDisposal) {
            }
        };
        val effectFn = fun(_: Boolean){
            val rawSource = src();
            val source = this.normalizeSource(rawSource);
            val newLength = source.values.length.toInt();
            val prevSub = this.getReactivity().setActiveSub();
            if (!env.isMounted) {
                env.isMounted = true;
                env.newBlocks = BlockVector<UniElement>();
                // Unlike createFor, newBlocks is built inside the first-run branch. The patch
                // branch builds its own after the early-exit check.
                env.newBlocks.children = UTSArray<Any?>(newLength, "");
                for(i in 0 until newLength) {
                    invokeRender(source, i, null, null, null);
                }
            } else {
                // patch - recycle 模式只处理 unmount/update/mount
                val prevSlotOwner = this.setCurrentSlotOwner(instance);
                if (env.parent == null && env.parentAnchor != null) {
                    env.parent = env.parentAnchor!!.getParentElement();
                }
                // A source that is not a UniSharedDataVFor gives three empty lists, which the
                // check below treats as no change.
                val vFor = rawSource as? UniSharedDataVFor;
                val unmount: Array<UniSharedDataVForUnmount> = if (vFor != null) vFor.unmount else arrayOf();
                val update: Array<UniSharedDataVForUpdate> = if (vFor != null) vFor.update else arrayOf();
                val mount: Array<UniSharedDataVForMount> = if (vFor != null) vFor.mount else arrayOf();
                // With nothing to apply, the slot owner and subscriber are restored and the pass
                // ends, leaving oldBlocks and fragment.nodes untouched.
                if (unmount.isEmpty() && mount.isEmpty() && update.isEmpty()) {
                    // 列表没有发生变化
                    this.setCurrentSlotOwner(prevSlotOwner);
                    this.getReactivity().setActiveSub(prevSub);
                    return;
                }
                env.newBlocks = BlockVector<UniElement>();
                env.newBlocks.children = UTSArray<Any?>(newLength, "");
                // Unmounts run first, so their blocks are in the pool before mounts look for a
                // block of the same type. Each entry's doRemove decides whether the nodes are
                // detached.
                for(n in resolveUTSValueIterator(unmount)) {
                    disposeBlock(env.oldBlocks.children[n.index]!!, n.doRemove, false);
                }
                for(m in resolveUTSValueIterator(mount)) {
                    invokeRender(source, m.index, null, null, null);
                }
                // Updates only move an old block to its new index. Their refs are not refreshed
                // here.
                for(u in resolveUTSValueIterator(update)) {
                    env.newBlocks.children.set(u.index, env.oldBlocks.children[u.oldIndex]);
                }
                this.setCurrentSlotOwner(prevSlotOwner);
            }
            env.oldBlocks = env.newBlocks;
            val newBlock = BlockVector<UniElement>();
            newBlock.children.push(env.newBlocks);
            fragment.nodes = newBlock;
            this.getReactivity().setActiveSub(prevSub);
        };
        this.renderEffect(effectFn, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.DOM);
        if (parentNode != null) {
            this.insert(fragment, parentNode, anchor);
        }
        return fragment;
    }
    /**
     * Renders the named slot of the current scope owner into a dynamic fragment. The owner must be
     * a VueElementVaporComponentInstance, since it is cast without a check. When the slot is
     * missing, the fallback block function is used, or null when there is none.
     */
    open fun createSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData?)? = null, fallback: ((props: UniSharedData?) -> Any?)? = null): Any {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        val rawSlots = (this.getScopeOwner() as VueElementVaporComponentInstance).rawSlots;
        val fragment = if (__DEV__) {
            VueElementDynamicFragment(this, page, "slot");
        } else {
            VueElementDynamicFragment(this, page);
        };
        val renderFn = if (fallback != null) {
            BlockFnClass<UniElement>(fallback);
        } else {
            null;
        };
        val renderSlotFragment = fun(){
            val slot = this.getSlot(rawSlots, name);
            if(slot != null){
                // 提供 slot scope 变量
                val slotFn = slot.fn;
                // With getSlotProps, props are read on every slot call and replace the props
                // argument.
                val scopedFn = fun(props: UniSharedData?): Any? {
                    // With getSlotProps, the props are read again on every slot call and replace
                    // the props argument. Without it, scopedFn passes props through unchanged.
                    return slotFn(if(getSlotProps != null) getSlotProps.invoke() else props);
                };
                if (getSlotProps != null) {
                    fragment.update(VaporSlotClass(scopedFn), null);
                } else {
                    // Without getSlotProps, the wrapper is written back into the shared slot
                    // object itself rather than into a new VaporSlotClass.
                    slot.fn = scopedFn;
                    fragment.update(slot, null);
                }
            }else{
                fragment.update(renderFn, null);
            };
        };
        // Dynamic slot tables ("$") are resolved inside an effect, so the fragment follows slot
        // changes. Static tables are resolved once.
        if (rawSlots.has("$")) {
            // 动态插槽
            this.renderEffect(fun(_: Boolean){ renderSlotFragment() }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
        } else {
            // 静态插槽
            renderSlotFragment();
        }
        if (parentNode != null) {
            this.insert(fragment, parentNode, anchor);
        }
        return fragment;
    }
    /**
     * Renders a numeric v-for range. Items run from 1 to source, keys are the 0-based position,
     * and the index is null. Example: source 3 calls renderItem(1,0), (2,1) and (3,2). A source of
     * zero or less gives an empty vector.
     */
    open fun createStaticFor(source: Int, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniElement> {
        var parentNode = this.insertionParent;
        var anchor = this.insertionAnchor;
        this.resetInsertionState();
        var res = BlockVector<UniElement>();
        if (source > 0) {
            res.children = UTSArray<Any?>(source, "");
            for(i in 0 until source) {
                res.children[i] = renderItem(i.plus(1), i, null);
            }
        }
        if (parentNode != null) {
            this.insert(res, parentNode, anchor);
        }
        return res;
    }
    /**
     * Narrows the generic current instance to the element renderer's instance type. Any other
     * instance type fails the cast.
     */
    override fun getCurrentInstance(): VueElementVaporComponentInstance? {
        return this.getCurrentGenericInstance() as VueElementVaporComponentInstance?;
    }
    open fun getFirstChild(parent: UniElement): UniElement? {
        return childElement(parent);
    }
    /**
     * Looks up a slot by name. The "$" key itself is never returned as a slot. Dynamic slot
     * producers are checked from last to first, and within each the first slot with a matching
     * name wins. Only then is the static entry checked.
     */
    open fun getSlot(target: Map<String, Any>, key: String): VaporSlotClass? {
        if (key == "$") {
            return null;
        }
        if (target.has("$")) {
            val dynamicSlots = target.get("$")!! as UTSArray<Any?>;
            for(i in dynamicSlots.length.toInt() - 1 downTo 0) {
                val entry = dynamicSlots[i]!!;
                // Each dynamic entry is a function that returns the current DynamicSlot list.
                // Calling it here lets a surrounding effect track what it reads.
                val subSlots = (entry as () -> Any?).invoke() as UTSArray<DynamicSlot?>;
                for(slot in resolveUTSValueIterator(subSlots)){
                    if (slot != null && slot.name == key) {
                        return slot.fn;
                    }
                }
            }
        }
        if (target.has(key)) {
            return target.get(key)!! as VaporSlotClass;
        }
        return null;
    }
    open fun insert(block: Any, parent: UniElement?, insertionAnchor: Any? = null) {
        var anchor = insertionAnchor;
        // An anchor given as the number 0 means "before the first child". The element stored under
        // "$fc" in the parent's ext is preferred, then the parent's first child.
        if (UTSAndroid.`typeof`(anchor) == "number" && anchor == 0) {
            anchor = parent!!.getExt().get("\$fc") as UniElement?;
            if (anchor == null) {
                anchor = this.getFirstChild(parent);
            }
        }
        // Strings and UniText do not become nodes. They set the parent's text, and with no parent
        // they are dropped.
        if (UTSAndroid.`typeof`(block) === "string") {
            if (parent != null) {
                setElementText(parent, block as String);
            }
            return;
        }
        if (block is UniText) {
            if (parent != null) {
                setElementText(parent, block);
            }
            return;
        }
        if (block is UniElement) {
            parent!!.insertBefore(block, anchor as UniElement?);
            return;
        }
        // A mounted component has its existing block moved. An unmounted one is mounted here,
        // which also marks it as mounted.
        if (isVaporComponent(block)) {
            var instance = block as VueElementVaporComponentInstance;
            if (instance.isMounted) {
                this.insert(instance.block!!, parent, anchor);
            } else {
                this.mountComponent(instance, parent, anchor);
            }
            return;
        }
        if (block is BlockVector<*>) {
            // Every child gets the same anchor, so the children end up in order in front of it.
            for(child in resolveUTSValueIterator(block.children)){
                this.insert(child!!, parent, anchor);
            }
            return;
        }
        // is fragment
        var fragment = block as VaporFragment<UniElement>;
        // A fragment's own insert hook takes over from inserting its nodes. In both cases the
        // fragment's anchor is placed after its content, before the same outer anchor.
        if (fragment.insert != null) {
            fragment.insert!!(parent!!, anchor as UniElement?);
        } else {
            this.insert(fragment.nodes!!, parent, anchor);
        }
        if (fragment.anchor != null) {
            this.insert(fragment.anchor!!, parent, anchor);
        }
    }
    /**
     * A block counts as valid only if it resolves to real, non-comment elements throughout. An
     * empty vector, or any invalid child, makes the whole block invalid. Unrecognised block types
     * are invalid too.
     */
    open fun isValidBlock(block: Any): Boolean {
        if (block is UniElement) {
            return block !is UniCommentElement;
        }
        if (isVaporComponent(block)) {
            return this.isValidBlock((block as VueElementVaporComponentInstance).block!!);
        }
        if (block is BlockVector<*>) {
            if (block.children.length == 0) {
                return false;
            }
            for (child in resolveUTSValueIterator(block.children)){
                if (!this.isValidBlock(child!!)) {
                    return false;
                }
            }
            return true;
        }
        if (block is VaporFragment<*>) {
            return this.isValidBlock(block.nodes!!);
        }
        return false;
    }
    /**
     * Inserts the instance's block and then marks it mounted. The block must already exist from
     * setupComponent.
     */
    open fun mountComponent(instance: VueElementVaporComponentInstance, parent: UniElement?, anchor: Any? = null): Unit {
        this.insert(instance.block!!, parent, anchor);
        instance.isMounted = true;
    }
    open fun remove(block: Any, parent: UniElement? = null, keepalive: Boolean = false) {
        // A text block is removed only when the parent is itself a UniTextElement. Otherwise
        // nothing happens.
        if (block is UniText) {
            var textElement = (if (parent is UniTextElement) {
                parent;
            } else {
                null;
            });
            if (textElement != null) {
                removeTextNode(textElement, block);
            }
            return;
        }
        if (block is UniElement) {
            // Elements are only detached when a parent is given. keepalive leaves them undestroyed
            // so they can be inserted again, which the recycling v-for relies on.
            if (parent != null) {
                parent.removeChild(block);
                if (!keepalive) {
                    block.destroy();
                }
            }
            return;
        }
        if (isVaporComponent(block)) {
            this.unmountComponent(block as VueElementVaporComponentInstance, parent, keepalive);
            return;
        }
        if (block is BlockVector<*>) {
            for (child in resolveUTSValueIterator(block.children)){
                this.remove(child!!, parent, keepalive);
            }
            return;
        }
        var fragment = block as VaporFragment<UniElement>;
        if (fragment.remove != null) {
            fragment.remove!!(parent!!);
        } else {
            this.remove(fragment.nodes!!, parent, keepalive);
        }
        if (fragment.anchor != null) {
            this.remove(fragment.anchor!!, parent, keepalive);
        }
        // Removing a dynamic fragment also stops its effect scope, so its update effect no longer
        // runs after it leaves the tree.
        if (fragment is VueElementDynamicFragment) {
            fragment.scope?.stop();
        }
    }
    /**
     * Renders the component's block with this instance as current and no active subscriber, so the
     * render's reads do not attach to the caller's effect. Both are restored at the end.
     */
    open fun setupComponent(instance: VueElementVaporComponentInstance, component: UniSharedDataComponent?) {
        val prevInstance = this.setCurrentInstance(instance);
        val prev = this.getReactivity().setActiveSub();
        if (component != null) {
            instance.block = component._renderKotlinElement();
        } else {
            instance.block = null;
        }
        if(component != null){
            // recurse is false, so the root search does not descend into child components. Dynamic
            // fragments met along the way are tagged with this component.
            val block = VueElement.getRootElement(instance.block!!, fun(b: VueElementDynamicFragment){ b.component = component }, false);
            if (block != null) {
                // When there is a single root element, an effect keeps the component's inherited
                // attrs applied to it as fallthrough props.
                val effectFn = fun(_: Boolean){
                    this.applyFallthroughProps(component, block, component.getInheritAttrs(this.getReactivity()));
                };
                this.renderEffect(effectFn, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
            }
        }
        this.getReactivity().setActiveSub(prev);
        this.setCurrentInstance(prevInstance.first, prevInstance.second);
    }
    open fun unmountComponent(instance: VueElementVaporComponentInstance, parentNode: UniElement? = null, keepalive: Boolean = false): Unit {
        // Scope teardown happens at most once, only for a mounted instance, and never for a
        // keepalive removal. A component whose scope is a different object is unregistered from
        // that page by its vue id.
        if(instance.isMounted && !instance.isUnmounted && !keepalive){
            var scope = instance.scope!!
            scope.stop()
            instance.isUnmounted = true
            if (instance.component != null) {
                var component = instance.component!!
                if (component.get_scope() != component) {
                    var page: UniSharedDataPage? = component.get_scope()
                    page?._unregisterComponent(component.get_vueId())
                }
            }
        }
        // The block is detached only when a parent is given. keepalive is passed on, so elements
        // are not destroyed in that case.
        if(parentNode != null){
            this.remove(instance.block!!, parentNode, keepalive);
        }
    }

    companion object {
        /**
         * Finds the single root element of a block, or null when there is none or more than one.
         * onDynamicFragment is called for each dynamic fragment visited.
         */
        fun getRootElement(block: Any, onDynamicFragment: ((f: VueElementDynamicFragment) -> Unit)? = null, recurse: Boolean = true): UniElement? {
            if (block is UniElement) {
                return block;
            }
            if (recurse && isVaporComponent(block)) {
                var instance = block as VueElementVaporComponentInstance;
                return getRootElement(instance.block!!, onDynamicFragment, recurse);
            }
            if (block is VueElementDynamicFragment) {
                if (onDynamicFragment != null) {
                    onDynamicFragment(block);
                }
                val nodes = block.nodes!!;
                // A fragment whose nodes form a single element marked "$root" is returned
                // directly, without further checks.
                if (nodes is UniElement) {
                    if (nodes.getExt().has("\$root")) {
                        return nodes;
                    }
                }
                return getRootElement(nodes, onDynamicFragment, recurse);
            }
            if (block is BlockVector<*>) {
                // Comment children only set empty and are skipped. Any child without a root, or a
                // second root, gives null. The first root is returned only if a comment was seen.
                // Example: [comment, div] gives div, while [div] or [div, div] give null.
                var empty = false;
                var firstRoot: UniElement? = null;
                for (entry in resolveUTSValueIterator(block.children)){
                    val child = entry!!;
                    if (child is UniCommentElement) {
                        // 兼容 v-if 下特殊处理，故而需要保留
                        empty = true;
                        continue;
                    }
                    // 比如动态组件处于根节点也只允许存在一个，即便是 v-if
                    var e = getRootElement(child, onDynamicFragment, recurse);
                    if (e == null) {
                        return null;
                    } else if (firstRoot != null) {
                        return null;
                    } else {
                        firstRoot = e;
                    }
                }
                if (empty) {
                    return firstRoot;
                }
            }
            return null;
        }
    }
    open fun setDynamicProp(component: UniSharedDataComponent?, el: UniElement, key: String, value: Any?): Unit {
        // For "on" keys only function values are bound. The third letter is lowercased and the
        // first two dropped, so "onLongPress" listens to "longPress". Keys of two characters or
        // fewer are ignored, and earlier listeners are not removed here.
        if (isOn(key)) {
            if (UTSAndroid.`typeof`(value) == "function") {
                // event
                if (key.length > 2) {
                    var evName = (key.substring(2, 3)).toLowerCase() + key.slice(3);
                    var handler = fun(ev: UniEvent) {
                        (value as (UniEvent) -> Any?)(ev);
                    };
                    onElement(el, evName, handler, Map(_uA(
                        _uA(
                            "effect",
                            true
                        )
                    )));
                }
            }
        } else {
            // The last value is kept in the ext map under "$" plus the key. An equal value returns
            // early, so re-applying the same props does no element work.
            var prev = el.getExt().get("\$" + key);
            if (isSame(prev, value)) {
                return
            } else {
                el.getExt().set("\$" + key, value);
            }
            // A null value removes the attribute. A string id is also set through setId before
            // being stored as an attribute.
            if (value != null) {
                if (key == "id") {
                    if (UTSAndroid.`typeof`(value) == "string") {
                        el.setId(value as String);
                    }
                }
                el.setAnyAttribute(key, value);
            } else {
                el.removeAttribute(key);
            }
        }
    }
    /**
     * Applies a full set of dynamic props. Keys stored by the previous call that are missing now
     * are cleared with null, and the new key list is saved. Example: previous keys [a,b] and props
     * {b,c} clear a and set b and c. A null props clears every stored key.
     */
    open fun setDynamicProps(component: UniSharedDataComponent?, el: UniElement, props: Map<String, Any>?): Unit {
        val propsKey = if(isApplyingFallthroughProps) "\$dprops\$" else "\$dprops";
        var dynamicKeys = el.getExt().get(propsKey) as UTSArray<Any>?;
        if (dynamicKeys != null) {
            for(entry in resolveUTSValueIterator(dynamicKeys)){
                val k = entry as String;
                if (props != null && props.has(k)) {
                    continue;
                }
                this.setDynamicProp(component, el, k, null);
            }
        }
        val newKeys = UTSArray<Any>();
        if (props != null) {
            for(entry in resolveUTSValueIterator(props)){
                val item = entry as UTSArray<Any?>;
                val key = item[0];
                val value = item[1];
                newKeys.push(key as String);
                this.setDynamicProp(component, el, key as String, value);
            }
        }
        el.getExt().set(propsKey, newKeys);
    }
}
