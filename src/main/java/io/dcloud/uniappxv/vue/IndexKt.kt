/*
 * Exposes the Vue vapor rendering API for two render targets, UniElement trees and
 * UniNativeBaseView arrays, as top-level functions that mostly forward their arguments unchanged
 * to io.dcloud.uniappxv.vue.vapor. Render callbacks come in two shapes: no-argument functions and
 * functions that take UniSharedData. No-argument callbacks are wrapped by toSharedDataFunction
 * before being handed on, so the vapor layer only sees the shared-data form. The withXVaporCtx
 * helpers then turn the wrapped result back into a no-argument function through
 * toSlotRenderFunction. Reading the two reactivity values at file initialization requires both
 * handlers to be obtainable when this file's class first loads.
 */
package io.dcloud.uniappxv.vue

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.DynamicSlot
import io.dcloud.uniappxv.vue.vapor.ElementRecycleContext
import io.dcloud.uniappxv.vue.vapor.ForFragment
import io.dcloud.uniappxv.vue.vapor.NativeViewDynamicSlot
import io.dcloud.uniappxv.vue.vapor.NativeViewRecycleContext
import io.dcloud.uniappxv.vue.vapor.RenderEffectSchedulerJobType
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread
import io.dcloud.uniappxv.vue.vapor.VueElement
import io.dcloud.uniappxv.vue.vapor.VueElementDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueElementVaporComponentInstance
import io.dcloud.uniappxv.vue.vapor.VueNativeView
import io.dcloud.uniappxv.vue.vapor.VueNativeViewDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueNativeViewVaporComponentInstance
import io.dcloud.uniappxv.vue.vapor.withNullProps
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.toString

/**
 * Evaluated once, when the file's class is initialized, by asking the current element handler for
 * its reactivity; the stored object is not refreshed if the handler is later removed or replaced.
 */
val __elementVueReactivity: VueReactivity = getVueElementHandler().reactivity
/**
 * Same one-time capture as the element value above, taken from the native view handler.
 */
val __nativeViewVueReactivity: VueReactivity = getVueNativeViewHandler().reactivity

// Wraps a no-argument render function so it can be called with (and ignore) the slot's shared data.
internal fun toSharedDataFunction(fn: () -> Any?): (data: UniSharedData) -> Any? {
	// The returned closure calls fn again on every invocation and drops whatever shared data it is
	// given. Nothing is cached, so a render function wrapped here runs each time the vapor layer
	// calls it.
	return fun(sharedData: UniSharedData): Any? {
		return invokeWithSharedData(fn, sharedData);
	}
}

/**
 * The shared data is accepted only to match the shared-data signature and is never read; fn's
 * result is returned unchanged.
 */
private fun invokeWithSharedData(fn: () -> Any?, _data: UniSharedData): Any? {
	return fn();
}

/**
 * Always passes null, so any function unwrapped through here must accept a missing shared-data
 * argument.
 */
private fun invokeWithoutSharedData(fn: (data: UniSharedData?) -> Any?): Any? {
	return fn(null) ;
}

// Turns a shared-data render function back into a no-argument one that passes no shared data.
internal fun toSlotRenderFunction(fn: (data: UniSharedData?) -> Any?): () -> Any? {
	// Each call of the returned function invokes fn anew with null data.
	return fun(): Any? {
		return invokeWithoutSharedData(fn);
	};
}

// Builds the element and flags it as the page root when requested.
private fun createRootElement(factory: (page: UniPage) -> Any?, page: UniPage, root: Boolean): UniElement {
	// The cast throws if the factory returns null or something that is not a UniElement, so
	// factories passed to elementFactory must build a real element.
	val element = factory(page) as UniElement;
	// When root is false the ext map is left untouched and no false entry is written. The escaped
	// dollar sign keeps the key as the literal "$root" rather than a string template.
	if (root) {
		element.ext["\$root"] = true
	}
	return element
}

/**
 * Unlike createRootElement, root is ignored here and the factory's array is returned as is, so
 * native view roots get no marker.
 */
private fun invokeNativeViewFactory(factory: (page: UniPage) -> Array<out UniNativeBaseView?>, page: UniPage, root: Boolean): Array<out UniNativeBaseView?> {
	return factory(page)
}

internal fun childElement(parent: UniElement): UniElement
{
	// The non-null assertion turns a missing first child into a NullPointerException, so callers
	// must only use this where the child is known to exist.
	return io.dcloud.uniappxv.vue.vapor.childElement(parent)!!;
}

/**
 * Public entry point; props, slots and the single-root flag pass through unchanged, with null
 * props and slots by default.
 */
fun createElementComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueElementVaporComponentInstance
{
	return io.dcloud.uniappxv.vue.vapor.createElementComponent(component, rawProps, rawSlots, isSingleRoot);
}

internal fun createElementComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createElementComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot);
}

internal fun createElementDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueElementDynamicFragment
{
	return io.dcloud.uniappxv.vue.vapor.createElementDynamicComponent(page, getter, rawProps, rawSlots, isSingleRoot, once);
}

/**
 * No-argument slot bodies are wrapped so the vapor layer receives the shared-data form; any slot
 * data supplied at render time is ignored by fn.
 */
internal fun createElementDynamicSlot(name: String, fn: () -> Any?): DynamicSlot
{
	return io.dcloud.uniappxv.vue.vapor.createElementDynamicSlot(name, toSharedDataFunction(fn));
}

/**
 * Already in shared-data form, so it is forwarded without wrapping.
 */
internal fun createElementDynamicSlot(name: String, fn: (data: UniSharedData) -> Any?): DynamicSlot
{
	return io.dcloud.uniappxv.vue.vapor.createElementDynamicSlot(name, fn);
}

/**
 * Identity overload, so generated code can call the same name with either an array or a single
 * slot.
 */
internal fun createElementDynamicSlotVector(slots: UTSArray<DynamicSlot>): UTSArray<DynamicSlot>
{
	return slots;
}

/**
 * A null slot yields an empty array and a non-null slot yields a one-element array. For example,
 * passing null gives length 0.
 */
internal fun createElementDynamicSlotVector(slot: DynamicSlot?): UTSArray<DynamicSlot>
{
	if (slot != null) {
		return UTSArray<DynamicSlot>(slot);
	}
	return UTSArray<DynamicSlot>();
}

/**
 * With no getKey the vapor function receives null for it, and flags defaults to 0.
 */
internal fun createElementFor(page: UniPage, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getKey: ((item: Any?, key: Any?, index: Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniElement>
{
	return io.dcloud.uniappxv.vue.vapor.createElementFor(page, src, renderItem, getKey, flags);
}

internal fun createElementForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> DynamicSlot): UTSArray<DynamicSlot>
{
	return io.dcloud.uniappxv.vue.vapor.createElementForSlots(rawSource, getSlot);
}

internal fun createElementIf(page: UniPage, condition: () -> Any?, b1: () -> Any?, b2: (() -> Any?)? = null, once: Boolean = false): Any?
{
	// Both branches are wrapped separately; a missing else branch stays null rather than becoming
	// an empty function.
	return io.dcloud.uniappxv.vue.vapor.createElementIf(page, condition, toSharedDataFunction(b1), if (b2 != null) toSharedDataFunction(b2) else null, once);
}

internal fun createElementIf(page: UniPage, condition: () -> Any?, b1: (data: UniSharedData) -> Any?, b2: ((data: UniSharedData) -> Any?)? = null, once: Boolean = false): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createElementIf(page, condition, b1, b2, once);
}

internal fun createElementKeyedFragment(page: UniPage, key: () -> Any?, render: () -> Any?): Any?
{
	// The element variant goes through the handler's createKeyedFragment and applies withNullProps
	// to the render function. The native view variant below calls the vapor function directly
	// without withNullProps.
	return io.dcloud.uniappxv.vue.vapor.getVueElementHandler().createKeyedFragment(page, key, toSharedDataFunction(render).withNullProps());
}

internal fun createElementKeyedFragment(page: UniPage, key: () -> Any?, render: (data: UniSharedData) -> Any?): Any?
{
	return io.dcloud.uniappxv.vue.vapor.getVueElementHandler().createKeyedFragment(page, key, render.withNullProps());
}

internal fun createElementRecycleContext(): ElementRecycleContext
{
	return io.dcloud.uniappxv.vue.vapor.createElementRecycleContext();
}

internal fun createElementRecycleFor(page: UniPage, recycleContext: ElementRecycleContext?, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getForKey: (item: Any?, key: Any?, index: Number?) -> String, getType: (item: Any?, key: Any?, index: Number?) -> String, flags: Number = 0): ForFragment<UniElement>
{
	// Key and type callbacks must return strings here, unlike createElementFor, whose key callback
	// is optional and untyped.
	return io.dcloud.uniappxv.vue.vapor.createElementRecycleFor(page, recycleContext, src, renderItem, getForKey, getType, flags);
}

internal fun createElementSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniElement>
{
	// The spread operator re-expands the vararg, so the vapor function receives each block as its
	// own argument rather than one nested array.
	return io.dcloud.uniappxv.vue.vapor.createElementSharedBlockVector(*spreadBlocks);
}

internal fun createElementSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null): Any?
{
	// Passes an explicit null fallback, so the vapor function gets no fallback content for an
	// empty slot.
	return io.dcloud.uniappxv.vue.vapor.createElementSlot(page, name, getSlotProps, null);
}

internal fun createElementSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: () -> Any?): Any?
{
	// The no-argument fallback is wrapped into the shared-data form before forwarding.
	return io.dcloud.uniappxv.vue.vapor.createElementSlot(page, name, getSlotProps, toSharedDataFunction(fallback));
}

internal fun createElementSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: (data: UniSharedData) -> Any?): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createElementSlot(page, name, getSlotProps, fallback);
}

internal fun createElementStaticFor(source: Int, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniElement>
{
	// source is an Int taken as given and passed through with renderItem.
	return io.dcloud.uniappxv.vue.vapor.createElementStaticFor(source, renderItem);
}

/**
 * Native view counterpart of createElementComponent, forwarding the same four arguments.
 */
fun createNativeViewComponent(component: UniSharedDataComponent?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): VueNativeViewVaporComponentInstance
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewComponent(component, rawProps, rawSlots, isSingleRoot);
}

internal fun createNativeViewComponentWithFallback(page: UniPage, comp: Any?, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot);
}

internal fun createNativeViewDynamicComponent(page: UniPage, getter: () -> UniSharedDataComponent, rawProps: Any? = null, rawSlots: Map<String, Any>? = null, isSingleRoot: Boolean = false, once: Boolean = false): VueNativeViewDynamicFragment
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicComponent(page, getter, rawProps, rawSlots, isSingleRoot, once);
}

internal fun createNativeViewDynamicSlot(name: String, fn: () -> Any?): NativeViewDynamicSlot
{
	// Same wrapping as createElementDynamicSlot, but the result is a NativeViewDynamicSlot.
	return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicSlot(name, toSharedDataFunction(fn));
}

internal fun createNativeViewDynamicSlot(name: String, fn: (data: UniSharedData) -> Any?): NativeViewDynamicSlot
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicSlot(name, fn);
}

internal fun createNativeViewDynamicSlotVector(slots: UTSArray<NativeViewDynamicSlot>): UTSArray<NativeViewDynamicSlot>
{
	return slots;
}

/**
 * Null gives an empty array and a non-null slot gives a one-element array, mirroring the element
 * version.
 */
internal fun createNativeViewDynamicSlotVector(slot: NativeViewDynamicSlot?): UTSArray<NativeViewDynamicSlot>
{
	if (slot != null) {
		return UTSArray<NativeViewDynamicSlot>(slot);
	}
	return UTSArray<NativeViewDynamicSlot>();
}

internal fun createNativeViewFor(page: UniPage, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getKey: ((item: Any?, key: Any?, index: Number?) -> Any?)? = null, flags: Number = 0): ForFragment<UniNativeBaseView>
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewFor(page, src, renderItem, getKey, flags);
}

internal fun createNativeViewForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> NativeViewDynamicSlot): UTSArray<NativeViewDynamicSlot>
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewForSlots(rawSource, getSlot);
}

internal fun createNativeViewIf(page: UniPage, condition: () -> Any?, b1: () -> Any?, b2: (() -> Any?)? = null, once: Boolean = false): Any?
{
	// Both branches are wrapped, and b2 stays null when absent.
	return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(page, condition, toSharedDataFunction(b1), if (b2 != null) toSharedDataFunction(b2) else null, once);
}

internal fun createNativeViewIf(page: UniPage, condition: () -> Any?, b1: (data: UniSharedData) -> Any?, b2: ((data: UniSharedData) -> Any?)? = null, once: Boolean = false): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(page, condition, b1, b2, once);
}

internal fun createNativeViewKeyedFragment(page: UniPage, key: () -> Any?, render: () -> Any?): Any?
{
	// Forwarded straight to the vapor function, with no handler lookup or withNullProps step.
	return io.dcloud.uniappxv.vue.vapor.createNativeViewKeyedFragment(page, key, toSharedDataFunction(render));
}

internal fun createNativeViewKeyedFragment(page: UniPage, key: () -> Any?, render: (data: UniSharedData) -> Any?): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewKeyedFragment(page, key, render);
}

internal fun createNativeViewRecycleContext(): NativeViewRecycleContext
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewRecycleContext();
}

internal fun createNativeViewRecycleFor(page: UniPage, recycleContext: NativeViewRecycleContext?, src: () -> Any?, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?, getForKey: (item: Any?, key: Any?, index: Number?) -> String, getType: (item: Any?, key: Any?, index: Number?) -> String, flags: Number = 0): ForFragment<UniNativeBaseView>
{
	// Mirrors createElementRecycleFor, using a NativeViewRecycleContext and producing a
	// ForFragment of native views.
	return io.dcloud.uniappxv.vue.vapor.createNativeViewRecycleFor(page, recycleContext, src, renderItem, getForKey, getType, flags);
}

internal fun createNativeViewSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniNativeBaseView>
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewSharedBlockVector(*spreadBlocks);
}

internal fun createNativeViewSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(page, name, getSlotProps, null);
}

internal fun createNativeViewSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: () -> Any?): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(page, name, getSlotProps, toSharedDataFunction(fallback));
}

internal fun createNativeViewSlot(page: UniPage, name: String, getSlotProps: (() -> UniSharedData)? = null, fallback: (data: UniSharedData) -> Any?): Any?
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(page, name, getSlotProps, fallback);
}

internal fun createNativeViewStaticFor(source: Int, renderItem: (item: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniNativeBaseView>
{
	return io.dcloud.uniappxv.vue.vapor.createNativeViewStaticFor(source, renderItem);
}

/**
 * The dev flag is forwarded unchanged and defaults to false.
 */
fun createVueElement(dev: Boolean = false): VueElement
{
	return io.dcloud.uniappxv.vue.vapor.createVueElement(dev);
}

fun createVueNativeView(dev: Boolean = false): VueNativeView
{
	return io.dcloud.uniappxv.vue.vapor.createVueNativeView(dev);
}

/**
 * Returns a deferred builder: factory is not called until the returned function runs. Each call
 * builds a fresh element and marks it as root again when requested.
 */
fun elementFactory(page: UniPage, factory: (page: UniPage) -> UniElement, root: Boolean = false): () -> UniElement
{
	return fun(): UniElement {
		return createRootElement(factory, page, root);
	}
}

fun getCurrentElementVaporComponentInstance(): VueElementVaporComponentInstance?
{
	return io.dcloud.uniappxv.vue.vapor.getCurrentElementVaporComponentInstance();
}

fun getCurrentNativeViewVaporComponentInstance(): VueNativeViewVaporComponentInstance?
{
	return io.dcloud.uniappxv.vue.vapor.getCurrentNativeViewVaporComponentInstance();
}

fun getVueElementHandler(): VueElement
{
	return io.dcloud.uniappxv.vue.vapor.getVueElementHandler();
}

fun getVueNativeViewHandler(): VueNativeView
{
	return io.dcloud.uniappxv.vue.vapor.getVueNativeViewHandler();
}

/**
 * root is captured and passed on, but invokeNativeViewFactory never reads it.
 */
fun nativeViewFactory(page: UniPage, factory: (page: UniPage) -> Array<out UniNativeBaseView?>, root: Boolean = false): () -> Array<out UniNativeBaseView?>
{
	return fun(): Array<out UniNativeBaseView?> {
		return invokeNativeViewFactory(factory, page, root);
	}
}

internal fun nextElement(node: UniElement): UniElement
{
	// Throws NullPointerException when the vapor lookup finds no next sibling.
	return io.dcloud.uniappxv.vue.vapor.nextElement(node)!!;
}

internal fun nthChildElement(node: UniElement, n: Number): UniElement
{
	// Throws NullPointerException when the vapor lookup returns null for index n.
	return io.dcloud.uniappxv.vue.vapor.nthChildElement(node, n)!!;
}

internal fun onElement(element: UniElement, name: String, callback: (evt: UniEvent) -> Unit, options: Map<String, Boolean>? = null): Unit
{
	// The options map defaults to null and is forwarded unchanged with the callback.
	io.dcloud.uniappxv.vue.vapor.onElement(element, name, callback, options);
}

fun removeVueElementHandler(): Unit
{
	// Does not reset __elementVueReactivity, which keeps the object captured at file
	// initialization.
	io.dcloud.uniappxv.vue.vapor.removeVueElementHandler();
}

fun removeVueNativeViewHandler(): Unit
{
	// Does not reset __nativeViewVueReactivity, which keeps its earlier captured value.
	io.dcloud.uniappxv.vue.vapor.removeVueNativeViewHandler();
}

internal fun renderElementEffect(fn: (force: Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.DOM, noLifecycle: Boolean = false): Unit
{
	// Element effects default to UniSharedDataRunThread.DOM, while native view effects default to
	// UniSharedDataRunThread.main.
	io.dcloud.uniappxv.vue.vapor.renderElementEffect(fn, jobType, runThread, noLifecycle);
}

internal fun renderNativeViewEffect(fn: (force: Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.main, noLifecycle: Boolean = false): Unit
{
	// Same job type default as the element version, but the default run thread differs.
	io.dcloud.uniappxv.vue.vapor.renderNativeViewEffect(fn, jobType, runThread, noLifecycle);
}

internal fun setElementInsertionState(parent: UniElement, anchor: Any? = null, last: Boolean = false): Unit
{
	// anchor defaults to null and last to false; both pass through unchanged.
	io.dcloud.uniappxv.vue.vapor.setElementInsertionState(parent, anchor, last);
}

internal fun setElementText(target: Any, value: Any): Unit
{
	io.dcloud.uniappxv.vue.vapor.setElementText(target, value);
}

/**
 * Strings are returned as they are, booleans become "true" or "false", and numbers are formatted
 * through the uts toString with radix 10. Anything else, including null, objects and arrays,
 * becomes an empty string. For example, true gives "true" and null gives "".
 */
fun toDisplayString(value: Any?): String
{
	if (value is String) {
		return value;
	} else if (value is Boolean) {
		return if (value) "true" else "false";
	} else if (value is Number) {
		return value.toString(10);
	} else {
		return "";
	}
}

internal fun withElementVaporCtx(fn: () -> Any?): () -> Any?
{
	// Wraps fn into shared-data form, lets the vapor layer wrap it with the component context,
	// then unwraps it so callers get a no-argument function. That function passes null data, which
	// the inner wrapper ignores.
	return toSlotRenderFunction(io.dcloud.uniappxv.vue.vapor.withElementVaporCtx(toSharedDataFunction(fn)));
}

internal fun withElementVaporCtx(fn: (data: UniSharedData) -> Any?): (data: UniSharedData?) -> Any?
{
	// Shared-data form: the vapor result is returned directly, and its parameter is nullable.
	return io.dcloud.uniappxv.vue.vapor.withElementVaporCtx(fn);
}

internal fun withNativeViewVaporCtx(fn: () -> Any?): () -> Any?
{
	// Same wrap, context and unwrap sequence as withElementVaporCtx, using the native view
	// context.
	return toSlotRenderFunction(io.dcloud.uniappxv.vue.vapor.withNativeViewVaporCtx(toSharedDataFunction(fn)));
}

internal fun withNativeViewVaporCtx(fn: (data: UniSharedData) -> Any?): (data: UniSharedData?) -> Any?
{
	// Forwards directly and returns a function whose shared-data argument may be null.
	return io.dcloud.uniappxv.vue.vapor.withNativeViewVaporCtx(fn);
}

fun toVueForItemKey(value: Any?): Any?
{
	// Identity: the key value is returned exactly as given.
	return value;
}

@Suppress("UNCHECKED_CAST")
fun <T1, T2> useSharedDataVFor(value: Any?): T2
{
	// Because T2 is erased, this cast performs no check at runtime; a value of the wrong type only
	// fails later, where it is used as T2.
	return value as T2;
}
