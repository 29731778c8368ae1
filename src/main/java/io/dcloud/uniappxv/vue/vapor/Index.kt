package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.compareTo

/**
 * Matches event-prop keys: "onClick" and "on:x" pass, while "on", "onclick" and "once" fail
 * because the third character must not be a lowercase a–z.
 */
fun isOn(key: String): Boolean {
    return key.length >= 3 && key[0] == 'o' && key[1] == 'n' && (key[2] < 'a' || key[2] > 'z');
}

/**
 * A text element with no children is returned as its own child, so a walk that descends into it
 * still lands on a node.
 */
fun childElement(parent: UniElement): UniElement? {
    val firstChild = parent.firstChild;
    if (firstChild == null && parent is UniTextElement) {
        return parent;
    }
    return firstChild;
}

fun nextElement(node: UniElement): UniElement? {
    return node.nextSibling;
}

/**
 * Native child views are kept in the view's ext map under CHILDREN_KEY rather than in a children
 * property. A text view with no stored children stands in for its own first child.
 */
fun childNativeView(parent: UniNativeBaseView?): UniNativeBaseView? {
    if (parent == null) {
        return null;
    }
    val children = parent.ext()[CHILDREN_KEY] as UTSArray<UniNativeBaseView>?;
    if (children != null && children.length > 0) {
        return children[0]
    }
    if (parent is UniNativeTextView) {
        return parent;
    }
    return null;
}

/**
 * Any index outside 0 until length, including a negative one, gives null instead of throwing.
 */
fun nthChildElement(node: UniElement, n: Number): UniElement? {
    val children = node.children;
    if (n >= 0 && n < children.length) {
        return children[n];
    } else {
        return null;
    }
}

/**
 * Three argument shapes are accepted: a text node with a String, an element with a text node, or
 * an element with a String. Any other pairing fails at a cast.
 */
fun setElementText(target: Any, value: Any) {
    if (target is UniText) {
        setElementTextTextNodeString(target, value as String);
        return;
    }
    if (value is UniText) {
        setElementTextElementTextNode(target as UniElement, value);
        return;
    }
    setElementTextElementString(target as UniElement, value as String);
}

/**
 * Only text elements take text; any other element ignores the call.
 */
fun setElementTextElementString(element: UniElement, text: String) {
    var textElement: UniTextElement? = null;
    if (element is UniTextElement) {
        textElement = element;
    }
    if (textElement != null) {
        textElement.setText(text);
    }
}

fun setElementTextElementTextNode(element: UniElement, textNode: UniText) {
    var textElement: UniTextElement? = null;
    if (element is UniTextElement) {
        textElement = element;
    }
    if (textElement != null) {
        insertTextNode(textElement, textNode);
    }
}

fun setElementTextTextNodeString(textNode: UniText, text: String) {
    textNode.setText(text);
}

/**
 * An element holds at most one text node. The previous node has its element cleared first, so it
 * can no longer write into this element.
 */
fun insertTextNode(parent: UniTextElement, node: UniText) {
    if (parent.ext.has(TEXT_NODE_KEY)) {
        val previousNode = parent.ext[TEXT_NODE_KEY];
        if (previousNode != null) {
            (previousNode as UniText).element = null;
        }
    }
    parent.ext.set(TEXT_NODE_KEY, node);
    node.element = parent;
    node.update();
}

/**
 * Only the node currently attached is removed. A stale node leaves the newer node and its text
 * untouched.
 */
fun removeTextNode(parent: UniTextElement, node: UniText) {
    if (parent.ext.has(TEXT_NODE_KEY) && parent.ext[TEXT_NODE_KEY] === node) {
        parent.ext.delete(TEXT_NODE_KEY);
        parent.setText("");
        node.element = null;
    }
}

@JvmField
var vueElementHandler: VueElement? = null;

/**
 * The handler is created lazily with dev = false on first use, and every later call returns that
 * same instance.
 */
fun getVueElementHandler(): VueElement {
    return vueElementHandler ?: createVueElement();
}


/**
 * This replaces any existing handler, so later calls to getVueElementHandler return the new
 * instance.
 */
fun createVueElement(dev: Boolean = false): VueElement {
    val instance = VueElement(dev);
    vueElementHandler = instance;
    return instance;
}

/**
 * The next call to getVueElementHandler creates a fresh handler.
 */
fun removeVueElementHandler() {
    vueElementHandler = null;
}


fun setElementInsertionState(parent: UniElement, anchor: Any? = null, last: Boolean = false) {
    getVueElementHandler().setInsertionState(parent, anchor, last);
}


fun getCurrentElementVaporComponentInstance(): VueElementVaporComponentInstance? {
    return getVueElementHandler().getCurrentInstance();
}

/**
 * With keys, the result is (value, key, index); without keys, it is (value, index, null). For
 * example, keys ["a","b"] with idx 1 give (values[1], "b", 1), and no keys with idx 1 give
 * (values[1], 1, null).
 */
fun getItem(ref: ResolvedSource, idx: Number): Tuple3<Any?, Any?, Number?> {
    val keysVal = ref.keys;
    return Tuple3(ref.values[idx], if (keysVal != null) {
        keysVal[idx]
    } else {
        idx
    }, if (keysVal != null) {
        idx
    } else {
        null
    });
}

/**
 * Matching uses equals, so only false, null, Int 0 and "" are falsy. A Double 0.0, an empty array
 * and every other value count as truthy.
 */
fun isTruthy(v: Any?): Boolean {
    return when (v) {
        false, null, 0, "" -> false
        else -> true;
    }
}

fun isVaporComponent(block: Any): Boolean {
    return block is VueTemplateVaporComponentInstance<*>;
}

/**
 * The block is unlinked from its old neighbours before it is linked between newPrev and newNext.
 * newPrev and newNext are expected to be adjacent, or the list ends up inconsistent.
 */
fun moveLink(block: BaseForBlock, newPrev: BaseForBlock?, newNext: BaseForBlock?) {
    val prev = block.prev;
    val next = block.next;
    if (prev != null) {
        (prev).next = next;
    }
    if (next != null) {
        (next).prev = prev;
        // If the block was borrowing an earlier block's anchor, the old next block inherits that
        // anchor, so it does not point at a block that has moved away.
        if (block.prevAnchor !== block) {
            (next).prevAnchor = block.prevAnchor;
        }
    }
    if (newPrev != null) {
        (newPrev).next = block;
    }
    if (newNext != null) {
        (newNext).prev = block;
    }
    block.prev = newPrev;
    block.next = newNext;
    // After a move, the block becomes its own anchor.
    block.prevAnchor = block;
}

/**
 * Resolves any block shape to its first UniElement by recursing into vectors, components and
 * fragments. Null, strings and empty vectors give null, and any other type fails the VaporFragment
 * cast.
 */
fun normalizeAnchor(node: Any?): UniElement? {
    if (node == null || UTSAndroid.`typeof`(node) == "string") {
        return null;
    }
    if (node is UniElement) {
        return node;
    }
    if (node is BlockVector<*>) {
        val blockVector = node as BlockVector<UniElement>;
        if (blockVector.children.length > 0) {
            return normalizeAnchor(blockVector.children[0]);
        } else {
            return null;
        }
    }
    if (isVaporComponent(node)) {
        val vcInst = node as VueElementVaporComponentInstance;
        return normalizeAnchor(vcInst.block);
    }
    val frag = node as VaporFragment<*>;
    return normalizeAnchor(frag.nodes);
}


fun createElementRecycleContext(): ElementRecycleContext {
    return ElementRecycleContext();
}

/**
 * getKey and getType are wrapped so they fit the handler's callback signature, which returns Any?.
 */
fun createElementRecycleFor(page: UniPage, recycleContext: ElementRecycleContext?, src: () -> Any?, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?, getKey: (value: Any?, key: Any?, index: Number?) -> String, getType: (value: Any?, key: Any?, index: Number?) -> String, flags: Number = 0): ForFragment<UniElement> {
    return getVueElementHandler().createRecycleFor(page, recycleContext, src, renderItem, { it0, it1, it2 ->
        invokeElementKey(getKey, it0, it1, it2)
    }, { it0, it1, it2 ->
        invokeElementType(getType, it0, it1, it2)
    }, flags);
}

/**
 * This is the same relinking as the UniElement overload, applied to native-view for-blocks.
 */
fun moveLink(block: NativeViewBaseForBlock, newPrev: NativeViewBaseForBlock?, newNext: NativeViewBaseForBlock?) {
    val prev = block.prev;
    val next = block.next;
    if (prev != null) {
        (prev).next = next;
    }
    if (next != null) {
        (next).prev = prev;
        if (block.prevAnchor !== block) {
            (next).prevAnchor = block.prevAnchor;
        }
    }
    if (newPrev != null) {
        (newPrev).next = block;
    }
    if (newNext != null) {
        (newNext).prev = block;
    }
    block.prev = newPrev;
    block.next = newNext;
    block.prevAnchor = block;
}

/**
 * This mirrors normalizeAnchor for native views. Dynamic fragments are accepted alongside plain
 * VaporFragment before falling through to their nodes.
 */
fun normalizeNativeViewAnchor(node: Any?): UniNativeBaseView? {
    if (node == null || UTSAndroid.`typeof`(node) == "string") {
        return null;
    }
    if (node is UniNativeBaseView) {
        return node;
    }
    if (node is BlockVector<*>) {
        val blockVector = node as BlockVector<UniNativeBaseView>;
        if (blockVector.children.length > 0) {
            return normalizeNativeViewAnchor(blockVector.children[0]);
        } else {
            return null;
        }
    }
    if (isVaporComponent(node)) {
        val vcInst = node as VueNativeViewVaporComponentInstance;
        return normalizeNativeViewAnchor(vcInst.block);
    }
    val frag = node as VaporFragment<*>;
    return normalizeNativeViewAnchor(frag.nodes);
}

fun getCurrentNativeViewVaporComponentInstance(): VueNativeViewVaporComponentInstance? {
    return getVueNativeViewHandler().getCurrentInstance();
}

fun createNativeViewRecycleContext(): NativeViewRecycleContext {
    return NativeViewRecycleContext();
}

fun createNativeViewRecycleFor(page: UniPage, recycleContext: NativeViewRecycleContext?, src: () -> Any?, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?, getKey: (value: Any?, key: Any?, index: Number?) -> String, getType: (value: Any?, key: Any?, index: Number?) -> String, flags: Number): ForFragment<UniNativeBaseView> {
    return getVueNativeViewHandler().createRecycleFor(page, recycleContext, src, renderItem, { it0, it1, it2 ->
        invokeNativeViewKey(getKey, it0, it1, it2)
    }, { it0, it1, it2 ->
        invokeNativeViewType(getType, it0, it1, it2)
    }, flags);
}

@JvmField
var vueNativeViewHandler: VueNativeView? = null;

/**
 * The handler is created lazily with dev = false, and the same instance is reused afterwards.
 */
fun getVueNativeViewHandler(): VueNativeView {
    return vueNativeViewHandler ?: createVueNativeView();
}


/**
 * This replaces any existing native-view handler.
 */
fun createVueNativeView(dev: Boolean = false): VueNativeView {
    val instance = VueNativeView(dev);
    vueNativeViewHandler = instance;
    return instance;
}

fun removeVueNativeViewHandler() {
    vueNativeViewHandler = null;
}

fun invokeElementType(function: (value: Any?, key: Any?, index: Number?) -> Any?, it0: Any?, it1: Any?, it2: Number?): Any? {
    return function.invoke(it0, it1, it2);
}

fun invokeNativeViewType(function: (value: Any?, key: Any?, index: Number?) -> Any?, it0: Any?, it1: Any?, it2: Number?): Any? {
    return function.invoke(it0, it1, it2);
}

fun invokeElementKey(function: (value: Any?, key: Any?, index: Number?) -> Any?, it0: Any?, it1: Any?, it2: Number?): Any? {
    return function.invoke(it0, it1, it2);
}

fun invokeNativeViewKey(function: (value: Any?, key: Any?, index: Number?) -> Any?, it0: Any?, it1: Any?, it2: Number?): Any? {
    return function.invoke(it0, it1, it2);
}

/**
 * The spread arguments are copied into a new UTSArray in their original order.
 */
fun createElementSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniElement> {
    return BlockVector<UniElement>(UTSArray<Any?>(*spreadBlocks));
}

fun createNativeViewSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniNativeBaseView> {
    return BlockVector<UniNativeBaseView>(UTSArray<Any?>(*spreadBlocks));
}

val CHILDREN_KEY: String = "children";

/**
 * This key in a text element's ext map holds the text node currently attached to that element.
 */
val TEXT_NODE_KEY: String = "\$textNode";

// True only when the option is present and explicitly set to true.
fun hasTrueOption(options: Map<String, Boolean>?, key: String): Boolean {
    return options != null && options[key] == true;
}

fun onElement(element: UniElement, name: String, callback: (event: UniEvent) -> Unit, options: Map<String, Boolean>? = null) {
    val vueElementInst = getVueElementHandler();
    val stop = hasTrueOption(options, "stop");
    val once = hasTrueOption(options, "once");
    var listenerRef: UniCallbackWrapper? = null;
    // listenerRef is only assigned after addEventListener returns. The handler and the cleanup
    // read it at run time rather than capturing the value.
    listenerRef = element.addEventListener(name, fun(event: UniEvent) {
        // For once, the listener is removed before the callback runs, so an event the callback
        // itself triggers does not call it again.
        if (once) {
            val listener = listenerRef;
            if (listener != null) {
                element.removeEventListener(name, listener);
                // Clearing the reference makes the once path and the effect cleanup each remove
                // the listener at most once between them.
                listenerRef = null;
            }
        }
        if (stop) {
            event.stopPropagation();
        }
        callback(event);
    });
    // With effect set, the listener is tied to the current effect and removed when that effect is
    // cleaned up.
    if (hasTrueOption(options, "effect")) {
        vueElementInst.onEffectCleanup(fun() {
            val listener = listenerRef;
            if (listener != null) {
                element.removeEventListener(name, listener);
                listenerRef = null;
            }
        });
    }
}

fun renderElementEffect(fn: (Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.DOM, noLifecycle: Boolean = false) {
    getVueElementHandler().renderEffect(fn, jobType, runThread, noLifecycle);
}

fun renderNativeViewEffect(fn: (Boolean) -> Unit, jobType: Number, runThread: Number, noLifecycle: Boolean = false) {
    getVueNativeViewHandler().renderEffect(fn, jobType, runThread, noLifecycle);
}

fun withElementVaporCtx(fn: (ctx: UniSharedData) -> Any?): (UniSharedData?) -> Any? {
    return getVueElementHandler().withVaporCtx(fn);
}

fun withNativeViewVaporCtx(fn: (ctx: UniSharedData) -> Any?): (UniSharedData?) -> Any? {
    return getVueNativeViewHandler().withVaporCtx(fn);
}

fun createElementComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueElementVaporComponentInstance {
    return getVueElementHandler().createComponent(component, rawProps, rawSlots, isSingleRoot);
}

fun createElementComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any? {
    return getVueElementHandler().createComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot);
}

fun createElementDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueElementDynamicFragment {
    return getVueElementHandler().createDynamicComponent(page, getter, rawProps, rawSlots, isSingleRoot, once);
}

fun createElementSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: ((props: UniSharedData) -> Any?)? = null): Any? {
    return getVueElementHandler().createSlot(page, name, getSlotProps, fallback?.withNullProps());
}

fun createElementDynamicSlot(name: String, fn: (ctx: UniSharedData) -> Any?): DynamicSlot {
    return DynamicSlot(name, fn);
}

fun createElementForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> DynamicSlot): UTSArray<DynamicSlot> {
    return getVueElementHandler().createForSlots(rawSource, getSlot);
}

fun createElementStaticFor(source: Int, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniElement> {
    return getVueElementHandler().createStaticFor(source, renderItem);
}

fun createNativeViewComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueNativeViewVaporComponentInstance {
    return getVueNativeViewHandler().createComponent(component, rawProps, rawSlots, isSingleRoot);
}

fun createNativeViewComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any? {
    return getVueNativeViewHandler().createComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot);
}

fun createNativeViewDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueNativeViewDynamicFragment {
    return getVueNativeViewHandler().createDynamicComponent(page, getter, rawProps, rawSlots, isSingleRoot, once);
}

fun createNativeViewSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: ((props: UniSharedData) -> Any?)? = null): Any? {
    return getVueNativeViewHandler().createSlot(page, name, getSlotProps, fallback?.withNullProps());
}

fun createNativeViewDynamicSlot(name: String, fn: (ctx: UniSharedData) -> Any?): NativeViewDynamicSlot {
    return NativeViewDynamicSlot(name, fn);
}

fun createNativeViewForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> NativeViewDynamicSlot): UTSArray<NativeViewDynamicSlot> {
    return getVueNativeViewHandler().createForSlots(rawSource, getSlot);
}

fun createNativeViewKeyedFragment(page: UniPage, key: (() -> Any?)?, render: (ctx: UniSharedData) -> Any?): Any? {
    return getVueNativeViewHandler().createKeyedFragment(page, key, render.withNullProps());
}

fun createNativeViewStaticFor(source: Int, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniNativeBaseView> {
    return getVueNativeViewHandler().createStaticFor(source, renderItem);
}

fun createNativeViewFor(page: UniPage, src: () -> Any?, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?, getKey: ((value: Any?, key: Any?, index: Number?) -> Any?)?, flags: Number): ForFragment<UniNativeBaseView> {
    return getVueNativeViewHandler().createFor(page, src, renderItem, getKey, flags);
}

fun createNativeViewIf(page: UniPage, condition: () -> Any?, b1: (ctx: UniSharedData) -> Any?, b2: ((ctx: UniSharedData) -> Any?)? = null, once: Boolean = false): Any? {
    return getVueNativeViewHandler().createIf(page, condition, b1.withNullProps(), b2?.withNullProps(), once);
}

fun createElementIf(page: UniPage, condition: () -> Any?, b1: (ctx: UniSharedData) -> Any?, b2: ((ctx: UniSharedData) -> Any?)? = null, once: Boolean = false): Any? {
    return getVueElementHandler().createIf(page, condition, b1.withNullProps(), b2?.withNullProps(), once);
}

fun createElementFor(page: UniPage, src: () -> Any?, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?, getKey: ((value: Any?, key: Any?, index: Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniElement> {
    return getVueElementHandler().createFor(page, src, renderItem, getKey, flags);
}

/**
 * Each call of the returned function builds a new element from the same page.
 */
fun elementFactory(page: UniPage, factory: (UniPage) -> UniElement, root: Boolean = false): () -> UniElement {
    return fun(): UniElement {
        return invokeElementFactory(factory, page, root);
    }
}

fun nativeViewFactory(page: UniPage, factory: (UniPage) -> UniNativeBaseView, root: Boolean = false): () -> UniNativeBaseView {
    return fun(): UniNativeBaseView {
        return invokeNativeViewFactory(factory, page, root);
    }
}

fun invokeElementFactory(factory: (UniPage) -> UniElement, page: UniPage, root: Boolean): UniElement {
    val element = factory.invoke(page);
    if (root) {
        // Root elements are flagged in their ext map under "$root".
        element.ext.set("\$root", true);
    }
    return element;
}

fun invokeNativeViewFactory(factory: (UniPage) -> UniNativeBaseView, page: UniPage, root: Boolean): UniNativeBaseView {
    val view = factory.invoke(page);
    if (root) {
        view.ext().set("\$root", true);
    }
    return view;
}
