/*
 * Builds and keeps up to date a tree of native views for a vapor-style Vue renderer. Each create
 * method reads the pending insertion parent and anchor, clears them, builds a block, and inserts
 * it only if a parent was pending. A block is a native view, a component instance, a BlockVector
 * or a fragment. Rebuilds run in render effects on the main thread. Around each rebuild the slot
 * owner and the active subscriber are saved and later restored. insert and remove walk blocks
 * recursively down to native views, the only things attached to or detached from a parent.
 * Components pass through setupComponent, then mountComponent, and are unmounted when the
 * enclosing scope is disposed.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.NativeViewBase
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.createCompiledComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUnmount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUpdate
import io.dcloud.uniappxv.vue.shared.isSame
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.toString_number_nullable

/**
 * The template's view type is UniNativeBaseView, so every leaf this class attaches or detaches is
 * a UniNativeBaseView; dev is handed to VueTemplate unchanged.
 */
open class VueNativeView constructor(dev: Boolean = false) : VueTemplate<UniNativeBaseView>(dev) {
    
    // createComponent
    open fun createComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueNativeViewVaporComponentInstance {
        // The pending target is read before resetInsertionState clears it, so anything created
        // while the component sets up does not inherit it; the component is mounted at this
        // captured spot at the end.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        this.resetInsertionState()
        val instance = VueNativeViewVaporComponentInstance(this, component, rawSlots)
        instance.initialize()
        // The slot owner is null while the component renders and is restored afterwards, so the
        // outer owner does not carry into the component's own template.
        val prevSlotOwner = this.setCurrentSlotOwner(null)
        this.setupComponent(instance, component)
        this.setCurrentSlotOwner(prevSlotOwner);
        // Disposing the enclosing scope unmounts the instance; unmountComponent is called without
        // a parent node here, so it stops the instance's scope but does not detach its views.
        this.onScopeDispose({
            this.unmountComponent(instance);
        }, true)
        // Mounting inserts instance.block and sets isMounted, so a later insert of the same
        // instance moves its block instead of mounting it again.
        this.mountComponent(instance, parent, anchor);
        return instance;
    }
    
    // createComponentWithFallback
    open fun createComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any {
        // Dispatch order is string tag, then null, then anything else, which is cast to
        // UniSharedDataComponent; a non-null, non-string value of another type fails that cast.
        if (UTSAndroid.`typeof`(comp) == "string") {
            // a tag naming a compiled component gets that component, any other a static element
            val compiled = createCompiledComponent(comp as String, this.getScopeOwner()?.component, rawProps)
            if (compiled != null) {
                return this.createComponent(compiled, rawProps, rawSlots, isSingleRoot)
            }
            return this.createPlainElement(page, comp as String, rawProps, rawSlots, isSingleRoot, false)
        }
        // A null component still yields a plain element, passing the tag view, so a dynamic
        // component whose getter returns null renders a container.
        if (comp == null) {
            return this.createPlainElement(page, "view", rawProps, rawSlots, isSingleRoot, false)
        }
        // resolve dynamic component
        return this.createComponent(comp as UniSharedDataComponent, rawProps, rawSlots, isSingleRoot)
    }
    
    // createDynamicComponent
    open fun createDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueNativeViewDynamicFragment {
        // The fragment is created once. Each effect run calls getter and passes frag.update a
        // fresh BlockFnClass that builds with the component just read. The fragment decides what
        // to do with it.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        this.isLastInsertion
        this.resetInsertionState()
        val frag: VueNativeViewDynamicFragment;
        // Dev builds give the fragment a label naming where it came from.
        if (__DEV__) {
            frag = VueNativeViewDynamicFragment(this, page, "dynamic-component")
        } else {
            frag = VueNativeViewDynamicFragment(this, page)
        }
        // getter runs in the effect body, not inside the block function, so what getter reads is
        // what re-runs this effect.
        val f: (Boolean) -> Unit = { _initial: Boolean ->
            val comp = getter()
            frag.update(BlockFnClass({
                _: UniSharedData? ->
                this.createComponentWithFallback(page,
                    comp,
                    rawProps,
                    rawSlots,
                    isSingleRoot)
            }), null)
        }
        // With once the build runs a single time outside any effect, so later changes to what
        // getter reads are not followed.
        if (once) {
            f(true)
        } else {
            this.renderEffect(f, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)
        }
        // Without a pending parent the caller is left to insert the returned fragment.
        if (parent != null) {
            this.insert(frag, parent, anchor)
        }
        return frag
    }
    
    // createFor
    open fun createFor(page: UniPage, src: () -> Any?, renderItem: (Any?, Any?, Number?) -> Any?, getKey: ((Any?, Any?, Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniNativeBaseView> {
        // ownerInstance is captured at creation, so later re-runs of the list effect set the same
        // slot owner while rendering items.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        val ownerInstance: VaporComponentInstance? = this.currentSlotOwner
        this.resetInsertionState()
        
        // cfv carries the list state between runs: oldBlocks from the previous run, newBlocks
        // being filled, the current key, the mounted flag and the parent.
        val cfv = CreateForEnv<UniNativeBaseView>()
        cfv.parent = parent
        
        val frag = ForFragment<UniNativeBaseView>(cfv.oldBlocks)
        
        val isFastRemove = flags.and(VaporVForFlags.FAST_REMOVE) > 0
        // IS_COMPONENT items render without their own EffectScope, and unmount then skips stopping
        // one.
        val isComponent = flags.and(VaporVForFlags.IS_COMPONENT) > 0
        
        // patch renders the item at index i into a new block. The item triple comes from item or
        // from getItem. The key is blockKey, or getKey when blockKey is null. The block is stored
        // at newBlocks[i] and its nodes are inserted before blockAnchor.
        val patch: (ResolvedSource, Number, UniNativeBaseView?, Tuple3<Any?, Any?, Number>?, Any?) -> NativeViewForBlock = { source, i, blockAnchor, item, blockKey ->
            val resolvedItem = item ?: getItem(source, i)
            val itemValue = resolvedItem.first
            val keyValue = resolvedItem.second
            val indexValue = resolvedItem.third
            val key = if (blockKey == null && getKey != null) getKey(itemValue, keyValue, indexValue) else blockKey
            cfv.currentKey = key
            val nodes: Any?
            val scope: EffectScope?
            if (isComponent) {
                nodes = renderItem(itemValue, keyValue, indexValue)
                scope = null
            } else {
                // Each non-component item gets its own EffectScope and renderItem runs inside it,
                // so unmount can stop everything the item set up with one stop call.
                scope = EffectScope(this)
                scope.initialize()
                nodes = scope.run { renderItem(itemValue, keyValue, indexValue) }
            }
            val block = NativeViewForBlock(nodes ?: BlockVector<UniNativeBaseView>(), scope, itemValue, keyValue, indexValue, key)
            cfv.newBlocks!!.children.set(i, block)
            this.insert(block.nodes!!, cfv.parent, blockAnchor)
            block
        }
        // update never re-renders. It only rewrites refs that changed: itemRef by isSame, keyRef
        // only when the new value is a number or string, and indexRef only when non-null. Example:
        // the positional path calls update(block, item, null, null), which leaves keyRef and
        // indexRef as they were.
        val update: (Any?, Any?, Any?, Number?) -> Unit = { currRef: Any?, itemRef: Any?, keyRef: Any?, indexRef: Number? ->
            val fb: NativeViewForBlock = currRef as NativeViewForBlock
            if (!(isSame(itemRef, fb.itemRef))) {
                fb.itemRef = itemRef;
            }
            if (UTSAndroid.`typeof`(keyRef) == "number" || (UTSAndroid.`typeof`(keyRef) == "string")) {
                if (keyRef != fb.keyRef) {
                    fb.keyRef = keyRef;
                }
            }
            if (indexRef != null && indexRef != fb.indexRef) {
                fb.indexRef = indexRef;
            }
        };
        // doRemove null counts as true, so the keyed diff's leftover unmounts also detach nodes;
        // the scope is stopped before the nodes are removed.
        val unmount: (Any?, Boolean?, Boolean?) -> Unit = { e, doRemove, hmr ->
            val fb = e as NativeViewForBlock
            if (!isComponent) {
                fb.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                this.remove(fb.nodes!!, cfv.parent)
            }
            if (hmr != null && hmr == true) {
            }
        };
        // Each run normalizes src(), allocates a newBlocks of newLength and fills it from one of
        // five paths: first mount, growing from empty, shrinking to empty, keyed diff, or
        // positional reuse. setActiveSub() is called with no argument after the source is read and
        // its result is restored at the end, so the rendering and diffing in between is kept out
        // of the list effect.
        val f: (Boolean) -> Unit = { _initial: Boolean ->
            val source = this.normalizeSource(src())
            val newLength = source.values.length.toInt()
            val oldLength = cfv.oldBlocks.children.length.toInt()
            cfv.newBlocks = BlockVector()
            cfv.newBlocks!!.children = UTSArray(newLength, "")
            val prevSub = this.reactivity.setActiveSub()
            // set when the fallback content replaced an emptied list
            var isFallback = false
            if (!cfv.isMounted) {
                cfv.isMounted = true
                for (i in 0 until newLength) {
                    patch(source, i, null, null, null)
                }
            } else {
                // The owner captured at creation is current while blocks are patched or updated,
                // and the previous owner is restored once the path is done.
                val prevSlotOwner = this.setCurrentSlotOwner(ownerInstance)
                // Growing from empty: a fallback shown for the empty list sits at
                // frag.nodes.children[0], placed there by the shrink path below. It is removed
                // before every new item is patched.
                if (oldLength == 0) {
                    // drop the fallback content that was shown for the empty list
                    if (frag.fallback != null && frag.nodes is BlockVector<*>) {
                        val nodes = frag.nodes as BlockVector<*>
                        if (nodes.children.length > 0) {
                            val fallbackNodes = nodes.children.get(0)!!
                            if (fallbackNodes is BlockVector<*> && fallbackNodes.children.length > 0) {
                                this.remove(fallbackNodes, cfv.parent)
                            }
                        }
                    }
                    for (i in 0 until newLength) {
                        patch(source, i, null, null, null)
                    }
                } else if (newLength == 0) {
                    // Shrinking to empty unmounts and detaches every old block.
                    for (i in 0 until oldLength) {
                        unmount(cfv.oldBlocks.children.get(i)!!, true, false)
                    }
                    // With a fallback, its nodes take slot 0 of frag.nodes and are inserted at
                    // parentAnchor. isFallback then keeps the end of the run from overwriting
                    // frag.nodes.
                    if (frag.fallback != null) {
                        val fallbackNodes = frag.fallback!!.fn(null)
                        (frag.nodes as BlockVector<UniNativeBaseView>).children.set(0, fallbackNodes)
                        this.insert(fallbackNodes!!, cfv.parent, cfv.parentAnchor)
                        isFallback = true
                    }
                } else if (getKey != null) {
                    // Keyed diff, first from the tail: while keys match from the end of both
                    // lists, the old block is reused at its new index and updated. Example: old
                    // keys [a,b,c,d] and new keys [b,a,c,d] match d and c, giving endOffset 2.
                    val commonLength = Math.min(oldLength, newLength) as Int
                    // Both arrays are sized for the worst case, filled from the front with
                    // separate counters, and cut to their used length afterwards.
                    val oldKeys = UTSArray<Tuple2<Any?, Any?>>(oldLength, Tuple2(null, 0))
                    val queuedBlocks = UTSArray<Tuple3<Any?, Any?, Any?>>(newLength, Tuple3(0, Tuple3(null, null, null), null))
                    // reuse blocks whose keys match from the end of both lists
                    var endOffset = 0
                    while (endOffset < commonLength) {
                        val index = newLength - endOffset - 1
                        val item = getItem(source, index)
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = cfv.oldBlocks.children.get(oldLength - endOffset - 1)!!
                        if ((oldBlock as NativeViewForBlock).key != key) {
                            break
                        }
                        update(oldBlock, item.first, item.second, item.third)
                        cfv.newBlocks!!.children.set(index, oldBlock)
                        endOffset++
                    }
                    // e1 ends the head range both lists share before the matched tail, e2 ends the
                    // rest of the old list, e3 the rest of the new one. Example: old [a,b,c] and
                    // new [a,c] give endOffset 1, e1 1, e2 2, e3 1. Then a is kept in place, and b
                    // goes only into oldKeys and is unmounted later.
                    val e1 = commonLength - endOffset
                    val e2 = oldLength - endOffset
                    val e3 = newLength - endOffset
                    var queuedLength = 0
                    var oldKeysLength = 0
                    // Head range: a block whose key equals the new key at the same index is reused
                    // in place. A mismatch queues the new item and records the old key with its
                    // index. Example: for [a,b,c,d] to [b,a,c,d], queued becomes [(0,b),(1,a)] and
                    // oldKeys becomes [(a,0),(b,1)].
                    for (i in 0 until e1) {
                        val item = getItem(source, i)
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = cfv.oldBlocks.children.get(i)!!
                        val oldKey = (oldBlock as NativeViewForBlock).key
                        if (oldKey == key) {
                            cfv.newBlocks!!.children.set(i, oldBlock)
                            update(oldBlock, item.first, item.second, item.third)
                        } else {
                            queuedBlocks.set(queuedLength, Tuple3(i, item, key))
                            oldKeys.set(oldKeysLength, Tuple2(oldKey, i))
                            oldKeysLength++
                            queuedLength++
                        }
                    }
                    // Old blocks past the head range can only be matched by key, so their keys are
                    // recorded too.
                    for (i in e1 until e2) {
                        val oldKey = (cfv.oldBlocks.children.get(i)!! as NativeViewForBlock).key
                        oldKeys.set(oldKeysLength, Tuple2(oldKey, i))
                        oldKeysLength++
                    }
                    // New items past the head range are queued to be matched by key or mounted.
                    for (i in e1 until e3) {
                        val item = getItem(source, i)
                        val key = getKey(item.first, item.second, item.third)
                        queuedBlocks.set(queuedLength, Tuple3(i, item, key))
                        queuedLength++
                    }
                    queuedBlocks.length = queuedLength
                    oldKeys.length = oldKeysLength
                    // Maps each old key to its old index; if two old blocks share a key, the later
                    // index overwrites the earlier one.
                    val keyToIndexMap = Map<Any?, Any?>()
                    for (entry in resolveUTSValueIterator(oldKeys)) {
                        val pair = entry as Tuple2<*, *>
                        keyToIndexMap.set(pair.first, pair.second)
                    }
                    val operations = UTSArray<BaseOper>(queuedBlocks.length, BaseOper(0))
                    var opLength = 0
                    var mountCount = 0
                    // The queue is walked from last to first, so operations lists the highest new
                    // index first. A matched key is deleted from the map, so each old block is
                    // reused at most once, and a second new item with the same key is mounted
                    // fresh. Example: [(0,b),(1,a)] yields move(1,a) then move(0,b).
                    for (i in queuedBlocks.length.toInt() - 1 downTo 0) {
                        val queued = queuedBlocks.get(i)
                        val index = queued.first as Number
                        val item = queued.second as Tuple3<Any?, Any?, Number>
                        val key = queued.third
                        val oldIndex = keyToIndexMap.get(key) as Number?
                        if (oldIndex != null) {
                            keyToIndexMap.delete(key)
                            val reusedBlock = cfv.oldBlocks.children.get(oldIndex)
                            cfv.newBlocks!!.children.set(index, reusedBlock)
                            update(reusedBlock, item.first, item.second, item.third)
                            operations.set(opLength, NativeViewMoveOper(index, reusedBlock as NativeViewForBlock))
                            opLength++
                        } else {
                            mountCount++
                            operations.set(opLength, MountOper(index, source, item, key))
                            opLength++
                        }
                    }
                    // keys left in the map have no new counterpart
                    for (entry in resolveUTSValueIterator(keyToIndexMap)) {
                        // Each map entry iterates as a [key, oldIndex] pair; these blocks are
                        // unmounted with doRemove null, so their nodes are detached.
                        val oldIndex = (entry as UTSArray<*>).get(1) as Number
                        unmount(cfv.oldBlocks.children.get(oldIndex), null, null)
                    }
                    // When every operation is a mount, no reused block moves. Mounts go highest
                    // index first, so newBlocks[index + 1] is already set and its nodes anchor the
                    // new block; the last index uses parentAnchor. Example: old [a,b] to new
                    // [a,x,b] mounts x before b's nodes.
                    if (opLength == mountCount) {
                        for (i in 0 until operations.length.toInt()) {
                            val op = operations.get(i) as MountOper
                            val opSource = op.source!!
                            val index = op.index
                            val item = op.item!!
                            val key = op.key
                            val blockAnchor: UniNativeBaseView? = if (index < newLength - 1) {
                                normalizeNativeViewAnchor((cfv.newBlocks!!.children.get(index + 1) as NativeViewForBlock).nodes)
                            } else {
                                cfv.parentAnchor
                            }
                            patch(opSource, index, blockAnchor, item, key)
                        }
                    } else if (operations.length > 0) {
                        // link the kept old blocks so moves can be applied in place
                        var nextBlock: NativeViewForBlock? = cfv.oldBlocks.children.get(0) as NativeViewForBlock
                        // Blocks still in the map were just unmounted and are skipped. The kept
                        // blocks form a prev/next chain in old order, and after the loop prev is
                        // the last kept block.
                        var prev: NativeViewBaseForBlock? = null
                        var i = 0
                        while (i < oldLength) {
                            val block = cfv.oldBlocks.children.get(i) as NativeViewForBlock
                            if (keyToIndexMap.has(block.key)) {
                                i++
                                continue
                            }
                            block.prevAnchor = nextBlock
                            i++
                            nextBlock = if (i < cfv.oldBlocks.children.length) {
                                cfv.oldBlocks.children.get(i) as NativeViewForBlock
                            } else {
                                null
                            }
                            if (prev != null) {
                                prev.next = block
                                block.prev = prev
                            }
                            prev = block
                        }
                        // For an index with a successor, a new or moved block is linked before
                        // newBlocks[index + 1]; a moved block whose chain successor is already
                        // that block stays put. For the last index, a mount is patched at
                        // parentAnchor and a moved block is inserted before nextBlock's nodes (or
                        // parentAnchor) only when it still has a chain successor; either way it
                        // becomes the chain tail.
                        for (entry in resolveUTSValueIterator(operations)) {
                            val op = entry as BaseOper
                            val index = op.index
                            if (index < newLength - 1) {
                                val nextSibling: NativeViewBaseForBlock = cfv.newBlocks!!.children.get(index + 1) as NativeViewForBlock
                                if (op is MountOper) {
                                    val item = op.item!!
                                    moveLink(patch(source, index, null, item, op.key), nextSibling.prev, nextSibling)
                                } else {
                                    val moveOp = op as NativeViewMoveOper
                                    if (moveOp.block.next !== nextSibling) {
                                        this.insert(moveOp.block.nodes!!, cfv.parent, null)
                                        moveLink(moveOp.block, nextSibling.prev, nextSibling)
                                    }
                                }
                            } else if (op is MountOper) {
                                val newBlock: NativeViewBaseForBlock = patch(source, index, cfv.parentAnchor, op.item, op.key)
                                moveLink(newBlock, prev, null)
                                prev = newBlock
                            } else {
                                val moveOp = op as NativeViewMoveOper
                                if (moveOp.block.next != null) {
                                    val blockAnchor = if (nextBlock != null) normalizeNativeViewAnchor(nextBlock.nodes) else cfv.parentAnchor
                                    this.insert(moveOp.block.nodes!!, cfv.parent, blockAnchor)
                                    moveLink(moveOp.block, prev, null)
                                    prev = moveOp.block as NativeViewForBlock
                                }
                            }
                        }
                        // The chain fields are scratch state for this diff only, so they are
                        // cleared on every block of the new list before the next run.
                        for (entry in resolveUTSValueIterator(cfv.newBlocks!!.children)) {
                            val block: NativeViewBaseForBlock = entry as NativeViewForBlock
                            block.prevAnchor = null
                            block.next = null
                            block.prev = null
                        }
                    }
                } else {
                    // Without getKey, blocks match by position: the first min(old, new) are reused
                    // with the new item. Example: going from 3 to 5 items reuses 0 to 2 and
                    // patches 3 and 4. Going from 5 to 2 reuses 0 and 1 and unmounts 2 to 4.
                    val commonLength = Math.min(newLength, oldLength) as Int
                    for (i in 0 until commonLength) {
                        val item = getItem(source, i).first
                        val oldBlock = cfv.oldBlocks.children.get(i)!!
                        cfv.newBlocks!!.children.set(i, oldBlock)
                        update(oldBlock, item, null, null)
                    }
                    for (i in oldLength until newLength) {
                        patch(source, i, null, null, null)
                    }
                    for (i in newLength until oldLength) {
                        unmount(cfv.oldBlocks.children.get(i)!!, null, null)
                    }
                }
                this.setCurrentSlotOwner(prevSlotOwner)
            }
            if (!isFallback) {
                cfv.oldBlocks = cfv.newBlocks!!
                val nodes = BlockVector<UniNativeBaseView>()
                nodes.children.push(cfv.newBlocks)
                frag.nodes = nodes
            } else {
                cfv.oldBlocks = BlockVector()
            }
            this.reactivity.setActiveSub(prevSub)
        }
        // ONCE builds the list a single time; otherwise the build runs as a V_FOR render effect on
        // the main thread.
        if (flags.and(VaporVForFlags.ONCE) != 0) f(
            true
        ) else this.renderEffect(f, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.main)
        
        if (parent != null) {
            this.insert(frag, parent, anchor)
        }
        return frag;
    }
    
    // createForSlots
    open fun <T> createForSlots(rawSource: Any?, getSlot: (itemValue: Any?, keyValue: Any?, indexValue: Number?) -> T): UTSArray<T> {
        // One slot per source item, in source order; a null source gives an empty array without
        // calling getSlot. No effect is created, so the result reflects the source only at call
        // time.
        val slots: UTSArray<T> = UTSArray()
        if (rawSource != null) {
            val source = this.normalizeSource(rawSource)
            for (i in 0 until source.values.length.toInt()) {
                val item = getItem(source, i)
                slots.push(getSlot(item.first, item.second, item.third))
            }
        }
        return slots;
    }
    
    // createIf
    open fun createIf(page: UniPage, condition: () -> Any?, b1: (UniSharedData?) -> Any?, b2: ((UniSharedData?) -> Any?)? = null, once: Boolean = false): Any? {
        // With once, the condition is read a single time. The chosen branch's result is returned
        // directly, or an empty BlockVector when the condition is false and there is no else
        // branch. Otherwise a fragment is returned, and each effect run hands it bfc1 or bfc2,
        // which is null without an else branch.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        
        this.resetInsertionState()
        
        var frag: Any?
        if (once) {
            frag = if (isTruthy(condition())) b1(null) else (if (b2 != null) b2(null) else BlockVector<UniNativeBaseView>());
        } else {
            frag = if (__DEV__) {
                VueNativeViewDynamicFragment(this, page, "if")
            }
            else {
                VueNativeViewDynamicFragment(this, page)
            }
            // The branch functions are wrapped once, outside the effect, so every run passes the
            // fragment the same BlockFnClass object for a given branch.
            val bfc1 = BlockFnClass<UniNativeBaseView>(b1)
            val bfc2 = if (b2 != null) BlockFnClass<UniNativeBaseView>(b2) else null
            val update: (Boolean) -> Unit = { _initial: Boolean ->
                (frag as VueNativeViewDynamicFragment).update(if (isTruthy(condition())) bfc1 else bfc2, null)
            }
            this.renderEffect(update, RenderEffectSchedulerJobType.V_IF, UniSharedDataRunThread.main)
        };
        if (parent != null) {
            this.insert(frag!!, parent, anchor)
        }
        return frag;
    }
    
    // createKeyedFragment
    open fun createKeyedFragment(page: UniPage, key: (() -> Any?)?, render: (UniSharedData?) -> Any?): Any {
        // Each effect run passes the same render branch with the key freshly read through
        // key?.invoke(), so what the key getter reads re-runs the effect; a null getter passes
        // null every time.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        
        this.resetInsertionState()
        
        val frag: VueNativeViewDynamicFragment
        // The fourth constructor argument is true here, unlike the other fragments this class
        // builds.
        if (__DEV__) {
            frag = VueNativeViewDynamicFragment(this, page, "keyed", true)
        } else {
            frag = VueNativeViewDynamicFragment(this, page, "", true)
        }
        val renderBranch = BlockFnClass<UniNativeBaseView>(render)
        val update: (Boolean) -> Unit = { _initial: Boolean ->
            frag.update(renderBranch, key?.invoke())
        }
        this.renderEffect(update, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)
        
        if (parent != null) {
            this.insert(frag, parent, anchor)
        }
        return frag;
    }
    
    // createPlainElement
    open fun createPlainElement(page: UniPage, comp: String, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): Any {
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        this.resetInsertionState()
        // The element always comes from page.createNativeView(); ext \$root records isSingleRoot
        // on it.
        val el = page.createNativeView()
        el.ext().set("\$root", isSingleRoot)
        if (rawSlots != null) {
            // With a \$ entry (dynamic slots), the default slot is looked up inside a render
            // effect, so the fragment follows changes in the dynamic slot lists. Each run
            // re-normalizes rawSlots: \$ keeps its array, and every other slot is wrapped in
            // NativeViewVaporSlotClass through toFn1.
            if (rawSlots.has("$")) {
                // slot
                val frag: VueNativeViewDynamicFragment;
                if (__DEV__) {
                    frag = VueNativeViewDynamicFragment(this, page, "slot")
                } else {
                    frag = VueNativeViewDynamicFragment(this, page)
                }
                this.renderEffect(
                    {
                        _initial: Boolean ->
                            val normalSlots: Map<String, Any> = Map<String, Any>()
                            for (entry in resolveUTSValueIterator(rawSlots)) {
                                val pair = entry as UTSArray<*>
                                val key = pair.get(0) as String
                                val slot = pair.get(1)!!
                                if (key == "$") {
                                    normalSlots.set(key, slot as UTSArray<*>)
                                } else {
                                    normalSlots.set(key, NativeViewVaporSlotClass(toFn1(slot)))
                                }
                            }
                            frag.update(this.getSlot(normalSlots, "default"), null)
                    },
                    RenderEffectSchedulerJobType.RENDER_EFFECT,
                    UniSharedDataRunThread.main
                )
                // The slot fragment goes into the new element, and the element itself into the
                // pending parent below.
                this.insert(frag, el, null);
            } else {
                // rawSlots = [['default', fn1], ['foo', fn2]]
                val normalSlots: Map<String, Any> = Map<String, Any>()
                for (entry in resolveUTSValueIterator(rawSlots)) {
                    val pair = entry as UTSArray<*>
                    val key = pair.get(0) as String
                    val slot = pair.get(1)!!
                    if (key == "$") {
                        normalSlots.set(key, slot as UTSArray<*>)
                    } else {
                        normalSlots.set(key, NativeViewVaporSlotClass(toFn1(slot)))
                    }
                }
                // Static slots: the default slot is resolved once, called with null props, and its
                // result attached to el; slot.fn must return a non-null block here.
                val slot = this.getSlot(normalSlots, "default")
                if (slot != null) {
                    this.insert(slot.fn(null)!!, el, null)
                }
            }
        }
        if (parent != null) {
            this.insert(el, parent, anchor)
        }
        return el;
    }
    
    // createRecycleFor
    open fun createRecycleFor(
        page: UniPage,
        reassignedRecycleContext: NativeViewRecycleContext? = null,
        src: () -> Any?,
        renderItem: (Any?, Any?, Number?) -> Any?,
        getKey: ((Any?, Any?, Number?) -> Any?)? = null,
        getType: ((Any?, Any?, Number?) -> Any?)? = null,
        flags: Number = 0): ForFragment<UniNativeBaseView> {
        
        // Like createFor, but later changes come from the source: a UniSharedDataVFor carries
        // unmount, mount and update lists that are applied by index with no key diff. Disposed
        // blocks with a string type are pooled per type, and createBlock hands them to later items
        // of the same type.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        val ownerInstance: VaporComponentInstance? = this.currentSlotOwner
        this.resetInsertionState()
        
        val cfv = CreateForEnv<UniNativeBaseView>()
        cfv.parent = parent
        
        val frag = ForFragment<UniNativeBaseView>(cfv.oldBlocks)
        
        val isFastRemove = flags.and(VaporVForFlags.FAST_REMOVE) > 0
        val isComponent = flags.and(VaporVForFlags.IS_COMPONENT) > 0
        if (reassignedRecycleContext == null) {
            NativeViewRecycleContext()
        }
        
        // 创建一个缓存
        val cached: Map<Any?, UTSArray<NativeViewRecycleForBlock>> = Map();
        // Pools are keyed by type, and only string types are pooled; any other disposed block is
        // simply dropped.
        val cacheBlock: (NativeViewRecycleForBlock) -> Unit = { blockToReuse: NativeViewRecycleForBlock ->
            val typ = blockToReuse.type;
            if (UTSAndroid.`typeof`(typ) == "string") {
                // 初始化该类型block 缓存数组
                if (!cached.has(typ)) {
                    cached.set(typ, UTSArray<NativeViewRecycleForBlock>())
                }
                val list: UTSArray<NativeViewRecycleForBlock> = cached.get(typ) as UTSArray<NativeViewRecycleForBlock>
                list.push(blockToReuse)
            }
        };
        
        // Takes the most recently pooled block of the type (last in, first out) and rebinds its
        // item, key ref, index ref and key in place without re-rendering. It returns null for a
        // non-string type or an empty pool.
        val getCachedBlock: (Any?, Any?, Any?, Number?, Any?) -> NativeViewRecycleForBlock? = { type: Any?, newItem: Any?, newKeyRef: Any?, newIndexRef: Number?, key: Any? ->
            if (UTSAndroid.`typeof`(type) != "string") {
                null
            } else {
                var reused: NativeViewRecycleForBlock? = null
                if (cached.has(type)) {
                    // 从缓存中拿出该类型的block
                    val list: UTSArray<NativeViewRecycleForBlock> = cached.get(type) as UTSArray<NativeViewRecycleForBlock>
                    
                    // 从缓存数组中 取出一个block 在缓存数组中移除
                    if (list.length > 0) {
                        val blockToReuse = list.get(list.length - 1);
                        list.length = list.length - 1;
                        blockToReuse.itemRef = newItem;
                        blockToReuse.keyRef = newKeyRef;
                        blockToReuse.indexRef = newIndexRef;
                        blockToReuse.key = key;
                        reused = blockToReuse
                    }
                }
                reused
            }
        }
        // Key precedence is getKey, then a numeric key ref as a base-10 string, then blockKey;
        // example: no getKey and keyRef 3 gives "3". getType is required, and its result picks the
        // pool. A pooled block is placed at newBlocks[i]; otherwise a new block is rendered as in
        // createFor's patch and inserted before blockAnchor.
        val createBlock: (ResolvedSource, Number, UniNativeBaseView?, Tuple3<Any?, Any?, Number>?, Any?) -> NativeViewRecycleForBlock = { source, i, blockAnchor, item, blockKey ->
            val resolvedItem = item ?: getItem(source, i)
            val newItem = resolvedItem.first
            val newKeyRef = resolvedItem.second
            val newIndexRef = resolvedItem.third
            val key = if (getKey != null) {
                getKey(newItem, newKeyRef, newIndexRef)
            } else if (UTSAndroid.`typeof`(newKeyRef) == "number") {
                newKeyRef.toString_number_nullable(10)
            } else {
                blockKey
            }
            val type = getType!!(newItem, newKeyRef, newIndexRef)
            val cachedBlock: NativeViewRecycleForBlock? = getCachedBlock(type, newItem, newKeyRef, newIndexRef, key)
            if (cachedBlock != null) {
                cfv.newBlocks!!.children.set(i, cachedBlock)
                cachedBlock
            } else {
                cfv.currentKey = key
                var scope: EffectScope? = null
                val nodes: Any?
                if (isComponent) {
                    nodes = renderItem(newItem, newKeyRef, newIndexRef)
                } else {
                    scope = EffectScope(this);
                    scope.initialize()
                    nodes = scope.run {
                        renderItem(newItem, newKeyRef, newIndexRef)
                    }
                }
                val nBlock: NativeViewRecycleForBlock = NativeViewRecycleForBlock(nodes ?: BlockVector<UniNativeBaseView>(),
                    scope,
                    newItem,
                    newKeyRef,
                    newIndexRef,
                    key,
                    type);
                cfv.newBlocks!!.children.set(i, nBlock)
                this.insert(nBlock.nodes!!, cfv.parent, blockAnchor);
                nBlock
            }
        };
        
        val afterDispose: (Any?, Boolean?, Boolean?) -> Unit = { block: Any?, doRemove: Boolean?, hmr: Boolean? ->
            val recycled = block as NativeViewRecycleForBlock
            // A block that goes to the cache (a string type) keeps its scope, so its views still
            // follow what they read once reused; any other block is dropped and stopped.
            if (!isComponent && UTSAndroid.`typeof`(recycled.type) != "string") {
                recycled.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                this.remove(recycled.nodes!!, cfv.parent, true)
            }
            cacheBlock(recycled);
            if (hmr != null && hmr == true) {
            }
        }
        
        // Later runs read the three lists only from a UniSharedDataVFor. When all three are empty,
        // or the source is of any other type, the run restores state and returns, leaving
        // oldBlocks and frag.nodes untouched.
        val patchBlocks: (Boolean) -> Unit = patchBlocks@{ _initial: Boolean ->
            val rawSource = src()
            val source = this.normalizeSource(rawSource)
            val newLength = source.values.length.toInt()
            val prevSub = this.reactivity.setActiveSub()
            if (!cfv.isMounted) {
                cfv.isMounted = true
                cfv.newBlocks = BlockVector()
                cfv.newBlocks!!.children = UTSArray(newLength, "")
                for (i in 0 until newLength) {
                    createBlock(source, i, null, null, null)
                }
            } else {
                val prevSlotOwner = this.setCurrentSlotOwner(ownerInstance)
                val vFor: UniSharedDataVFor? = if (rawSource is UniSharedDataVFor) rawSource else null
                val unmounts = if (vFor != null) vFor.unmount else arrayOf<UniSharedDataVForUnmount>()
                val updates = if (vFor != null) vFor.update else arrayOf<UniSharedDataVForUpdate>()
                val mounts = if (vFor != null) vFor.mount else arrayOf<UniSharedDataVForMount>()
                if (unmounts.size == 0 && mounts.size == 0 && updates.size == 0) {
                    this.setCurrentSlotOwner(prevSlotOwner)
                    this.reactivity.setActiveSub(prevSub)
                    return@patchBlocks
                }
                cfv.newBlocks = BlockVector()
                cfv.newBlocks!!.children = UTSArray(newLength, "")
                // Unmounts run before mounts, so blocks freed in this run can serve this run's
                // mounts of the same type. Updates then copy old blocks from oldIndex to their new
                // index in newBlocks.
                for (unmount in resolveUTSValueIterator(unmounts)) {
                    afterDispose(cfv.oldBlocks.children.get(unmount.index)!!, unmount.doRemove, false)
                }
                for (mount in resolveUTSValueIterator(mounts)) {
                    createBlock(source, mount.index, null, null, null)
                }
                for (update in resolveUTSValueIterator(updates)) {
                    cfv.newBlocks!!.children.set(update.index, cfv.oldBlocks.children.get(update.oldIndex))
                }
                this.setCurrentSlotOwner(prevSlotOwner)
            }
            cfv.oldBlocks = cfv.newBlocks!!
            val nodes = BlockVector<UniNativeBaseView>()
            nodes.children.push(cfv.newBlocks)
            frag.nodes = nodes
            this.reactivity.setActiveSub(prevSub)
        }
        
        this.renderEffect(patchBlocks, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.main)
        
        if (parent != null) {
            this.insert(frag, parent, anchor)
        }
        return frag;
    }
    
    // createSlot
    open fun createSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: ((UniSharedData?) -> Any?)? = null): Any {
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        this.resetInsertionState()
        
        // getScopeOwner() is cast to VueNativeViewVaporComponentInstance, so createSlot must run
        // while such an instance owns the scope; its rawSlots map is read once here.
        val rawSlots = (this.getScopeOwner() as VueNativeViewVaporComponentInstance).rawSlots;
        
        val frag: VueNativeViewDynamicFragment
        if (__DEV__) {
            frag = VueNativeViewDynamicFragment(this, page, "slot")
        } else {
            frag = VueNativeViewDynamicFragment(this, page)
        }
        val fallbackBlock = if (fallback != null) BlockFnClass<UniNativeBaseView>(fallback) else null
        // With getSlotProps, a new slot object wraps the found function and always calls it with
        // getSlotProps(). Without it, the found slot's fn is replaced in place by a wrapper that
        // forwards props unchanged. A missing slot hands the fragment the fallback block, which
        // may be null.
        val update: () -> Unit = {
            
            var slot = this.getSlot(rawSlots, name);
            if (slot != null) {
                val slotFn: (UniSharedData?) -> Any? = slot.fn
                val slotFinalFn: (UniSharedData?) -> Any? = { props: UniSharedData? ->
                    slotFn(if (getSlotProps != null) getSlotProps() else props)
                }
                if (getSlotProps != null) {
                    slot = NativeViewVaporSlotClass(slotFinalFn);
                } else {
                    slot.fn = slotFinalFn;
                }
                frag.update(slot, null)
            } else {
                frag.update(fallbackBlock, null)
            }
        }
        // Only dynamic slots (a \$ entry) run the lookup inside an effect; static slots are
        // resolved once, at creation.
        if (rawSlots.has("$")) {
            this.renderEffect(
                {
                    _initial: Boolean ->
                        update()
                },
                RenderEffectSchedulerJobType.RENDER_EFFECT,
                UniSharedDataRunThread.main
            )
        } else {
            update()
        }
        
        if (parent != null) {
            this.insert(frag, parent, anchor)
        }
        return frag;
    }
    
    // createStaticFor
    open fun createStaticFor(source: Int, renderItem: (Any?, Any?, Number?) -> Any?): BlockVector<UniNativeBaseView> {
        // source is a count, not a collection: item i gets value i + 1, key i and a null index.
        // Example: 3 renders (1,0,null), (2,1,null) and (3,2,null). A count of zero or less gives
        // an empty vector, and no effect is created.
        val parent = this.insertionParent
        val anchor = this.insertionAnchor
        this.resetInsertionState()
        
        val blocks: BlockVector<UniNativeBaseView> = BlockVector()
        if (source > 0) {
            blocks.children = UTSArray(source, "")
            for (i in 0 until source) {
                blocks.children.set(i, renderItem(i + 1, i, null))
            }
        }
        
        if (parent != null) {
            this.insert(blocks, parent, anchor)
        }
        return blocks
    }
    
    // getCurrentInstance
    override fun getCurrentInstance(): VueNativeViewVaporComponentInstance? {
        // The generic current instance is cast to this class's instance type; a null instance
        // stays null.
        return this.getCurrentGenericInstance() as VueNativeViewVaporComponentInstance?
    }
    
    open fun getSlot(target: Map<String, Any>, key: String): NativeViewVaporSlotClass? {
        // \$ holds dynamic slot getters. They are searched from last to first, and each returned
        // list in order with null entries skipped, so a later getter wins over earlier ones and
        // over a static entry of the same name. The name \$ itself never resolves to a slot.
        if (key == "$") return null;
        if (target.has("$")) {
            val dynamicSlots = target.get("$") as UTSArray<*>
            var i = dynamicSlots.length.toInt() - 1
            while (i >= 0) {
                for (slot in resolveUTSValueIterator((dynamicSlots.get(i) as () -> UTSArray<NativeViewDynamicSlot?>)())) {
                    if (slot != null && slot.name == key) {
                        return slot.fn
                    }
                }
                i--
            }
        }
        if (target.has(key)) {
            return target.get(key) as NativeViewVaporSlotClass
        }
        return null
    }
    
    open fun insert(block: Any, parent: UniNativeBaseView?, insertionAnchor: Any? = null) {
        var anchor: Any? = insertionAnchor
        // An anchor equal to the number 0 is replaced by the view the parent keeps under the ext
        // key \$fc; a parent is required in that case.
        if (UTSAndroid.`typeof`(insertionAnchor) == "number" && insertionAnchor == 0) {
            anchor = parent!!.ext().get("\$fc") as UniNativeBaseView
        }
        // Strings are not attached by this method. A native view goes into the parent before the
        // anchor; components, vectors and fragments are walked.
        if (UTSAndroid.`typeof`(block) == "string") {
            return;
        } else if (block is UniNativeBaseView) {
            (parent as NativeViewBase?)?.insertBefore(block, anchor as UniNativeBaseView?)
        } else if (isVaporComponent(block)) {
            // A mounted instance has its block re-inserted, which moves it. An unmounted one goes
            // through mountComponent, which also marks it mounted.
            val instance = block as VueNativeViewVaporComponentInstance
            if (instance.isMounted) {
                this.insert(instance.block!!, parent, anchor)
            } else {
                this.mountComponent(instance, parent, anchor)
            }
            
        } else if (block is BlockVector<*>) {
            for (b in resolveUTSValueIterator(block.children)) {
                this.insert(b!!, parent, anchor)
            }
            
        } else {
            // The parent is recorded on a VueNativeViewDynamicFragment. A fragment with its own
            // insert callback places itself and needs a parent; otherwise its nodes are inserted
            // recursively.
            val frag = block as VaporFragment<UniNativeBaseView>
            (frag as? VueNativeViewDynamicFragment)?.parent = parent
            if (frag.insert != null) {
                frag.insert!!(parent!!, anchor as UniNativeBaseView?)
                return
            }
            this.insert(frag.nodes!!, parent, anchor)
        }
    }
    
    open fun isValidBlock(block: Any): Boolean {
        // Valid only when the block bottoms out in native views. An empty BlockVector, a string,
        // or any unmatched type is invalid, and a vector is valid only if every child is. Example:
        // a vector with one view and one empty vector is invalid.
        if (block is UniNativeBaseView) return true
        if (isVaporComponent(block)) {
            return this.isValidBlock((block as VueNativeViewVaporComponentInstance).block!!);
        } else if (block is BlockVector<*>) {
            if (block.children.length == 0) return false
            for (b in resolveUTSValueIterator(block.children)) {
                if (!this.isValidBlock(b!!)) return false;
            }
            return true;
        } else if (block is VaporFragment<*>) {
            return this.isValidBlock(block.nodes!!)
        }
        return false
    }
    
    open fun mountComponent(instance: VueNativeViewVaporComponentInstance, parent: UniNativeBaseView?, anchor: Any? = null) {
        // The whole block is inserted before isMounted is set, so insert sees the instance as
        // unmounted throughout.
        this.insert(instance.block!!, parent, anchor)
        instance.isMounted = true;
    }
    
    open fun remove(block: Any, parent: UniNativeBaseView? = null, keepalive: Boolean = false) {
        
        // A native view is detached from the parent when one is given, matching insert.
        if (block is UniNativeBaseView) { (parent as NativeViewBase?)?.removeChild(block); return }
        // Components go through unmountComponent, which detaches views only when a parent is
        // passed.
        if (isVaporComponent(block)) {
            this.unmountComponent(block as VueNativeViewVaporComponentInstance, parent, keepalive)
            return
        }
        
        if (block is BlockVector<*>) {
            for (b in resolveUTSValueIterator(block.children)) {
                this.remove(b!!, parent, keepalive)
            }
        } else {
            // A fragment uses its own remove callback if it has one (this needs a parent),
            // otherwise its nodes are removed recursively. Its anchor is removed next, and a
            // VueNativeViewDynamicFragment's scope is stopped after its views are gone.
            val frag = block as VaporFragment<UniNativeBaseView>
            if (frag.remove != null) {
                frag.remove!!(parent!!);
            } else {
                this.remove(frag.nodes!!, parent, keepalive);
            }
            if (frag.anchor != null) {
                this.remove(frag.anchor!!, parent, keepalive);
            }
            if (frag is VueNativeViewDynamicFragment) {
                frag.scope?.stop();
            }
        }
    }
    
    open fun setupComponent(instance: VueNativeViewVaporComponentInstance, component: UniSharedDataComponent?) {
        
        // The instance is current while _renderNativeView runs, with the active subscriber
        // cleared, so the render is kept out of whatever effect called createComponent. Both are
        // restored afterwards, and a null component leaves instance.block null.
        val reset = this.setCurrentInstance(instance);

        val prevSub = this.reactivity.setActiveSub();
                
        var block = component?._renderNativeView()
        instance.block = block
        
        this.reactivity.setActiveSub(prevSub);
        this.setCurrentInstance(reset.first, reset.second)
    }
    
    open fun unmountComponent(instance: VueNativeViewVaporComponentInstance, parentNode: UniNativeBaseView? = null, keepalive: Boolean = false) {
        // The guard on isMounted and isUnmounted means a second call does not stop the scope
        // again; keepalive skips stopping entirely and leaves the scope running. Views are
        // detached only when a parent node is given.
        if (instance.isMounted && !instance.isUnmounted && !keepalive) {
            instance.scope?.stop()
            instance.isUnmounted = true;
        }
        if (parentNode != null) {
            this.remove(instance.block!!, parentNode, keepalive);
        }
    }  
}
