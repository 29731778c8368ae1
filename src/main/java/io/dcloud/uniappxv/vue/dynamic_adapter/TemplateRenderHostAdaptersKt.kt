/*
 * Adapts template-render data to the Vapor runtime's element and native-view types: block handles,
 * slot sources, props, nodes, style payloads and owner-specific host bindings. Block handles are
 * wrapped as closures over shared data whose results go through the normalize block functions,
 * which turn null into an empty shared block vector, a one-item list into that item and any other
 * list into a vector of normalized children. Slot sources arrive as maps, arrays, lists or the
 * three slot-source types and are flattened recursively into dynamic slots, either eagerly or
 * through lazy closures. The require and normalize helpers check runtime types and call error on
 * anything else.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.createElementDynamicSlot
import io.dcloud.uniappxv.vue.createElementForSlots
import io.dcloud.uniappxv.vue.createElementSharedBlockVector
import io.dcloud.uniappxv.vue.createNativeViewDynamicSlot
import io.dcloud.uniappxv.vue.createNativeViewDynamicSlotVector
import io.dcloud.uniappxv.vue.createNativeViewForSlots
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.toDisplayString
import io.dcloud.uniappxv.vue.dynamic.DynamicStyleDeclarationPayload
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderRawSlots
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.materializeTemplateRenderStyleConstValue
import io.dcloud.uniappxv.vue.dynamic.usesScopedSharedData
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.DynamicSlot
import io.dcloud.uniappxv.vue.vapor.NativeViewDynamicSlot
import io.dcloud.uniappxv.vue.vapor.UniText
import io.dcloud.uniappxv.vue.vapor.VaporFragment
import io.dcloud.uniappxv.vue.vapor.VueElement
import io.dcloud.uniappxv.vue.vapor.VueElementVaporComponentInstance
import io.dcloud.uniappxv.vue.vapor.VueNativeViewDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueNativeViewVaporComponentInstance
import io.dcloud.uts.UTSArray

/**
 * The returned closure is what a dynamic slot calls to render, and resolveElementBlock decides
 * from the passed shared data how the handle is invoked.
 */
internal fun elementBlockFunction(
    handle: TemplateRenderBlockHandle,
): Function1<UniSharedData, Any?> = {
    sharedData: UniSharedData ->
    resolveElementBlock(
        handle = handle,
        sharedDataInstance = sharedData,
    )
}

/**
 * Without a handle the provider always yields null; with one, every call runs the handle again, so
 * slot props are recomputed on each read rather than cached.
 */
internal fun createSlotPropsProvider(
    handle: TemplateRenderBlockHandle?,
): kotlin.jvm.functions.Function0<UniSharedData?> = if (handle == null) {
    { null }
} else {
    {
        invokeForSharedData(handle = handle)
    }
}

private fun invokeForSharedData(
    handle: TemplateRenderBlockHandle,
): UniSharedData? {
    // A null result means no slot props, while any other value that is not UniSharedData fails
    // instead of being dropped.
    val value = invokeWithEmptyArgs(handle = handle) ?: return null
    return value as? UniSharedData
        ?: error("Dynamic render data adapter expected slot props to be UniSharedData.")
}

/**
 * Calls the handle without arguments; with the list built here, the call always goes through
 * invoke0.
 */
private fun invokeWithEmptyArgs(
    handle: TemplateRenderBlockHandle,
): Any? {
    val emptyArgs = emptyList<Any?>()
    return if (emptyArgs.isEmpty()) {
        handle.invoke0()
    } else {
        handle.invoke(emptyArgs)
    }
}

internal fun createTemplateRenderTextLayoutHostBindings(
    owner: UniDynamicSharedDataPage,
): ITemplateRenderTextLayoutHostBindings {
    // Page-owned bindings store owner = null in the context, whereas the component overloads below
    // store the component itself; the page and vue id come from the owner in both.
    val ownerContext = TemplateRenderOwnerContext(page = owner._page, ownerULTag = owner._vueId, owner = null)
    return TemplateRenderTextLayoutHostBindings(
        factoryHostAdapter = AndroidTemplateRenderTextLayoutFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderTextLayoutPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderTextLayoutStyleHostAdapter(),
    )
}

internal fun createTemplateRenderKotlinElementHostBindings(
    owner: UniDynamicSharedDataPage,
): ITemplateRenderKotlinElementHostBindings {
    val ownerContext = TemplateRenderOwnerContext(page = owner._page, ownerULTag = owner._vueId, owner = null)
    // Unlike the text-layout bindings, element bindings also get a helper adapter and a
    // shared-data field read tracker, and the helper and factory adapters share one owner context.
    return TemplateRenderKotlinElementHostBindings(
        helperHostAdapter = AndroidTemplateRenderKotlinElementHelperHostAdapter(ownerContext = ownerContext),
        factoryHostAdapter = AndroidTemplateRenderKotlinElementFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderKotlinElementPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderKotlinElementStyleHostAdapter(),
        sharedDataFieldReadTracker = AndroidTemplateRenderElementSharedDataFieldTracker(),
    )
}

internal fun createTemplateRenderNativeViewHostBindings(
    owner: UniDynamicSharedDataPage,
): ITemplateRenderNativeViewHostBindings {
    val ownerContext = TemplateRenderOwnerContext(page = owner._page, ownerULTag = owner._vueId, owner = null)
    // Same shape as the element bindings, built from the native-view adapters and tracker.
    return TemplateRenderNativeViewHostBindings(
        helperHostAdapter = AndroidTemplateRenderNativeViewHelperHostAdapter(ownerContext = ownerContext),
        factoryHostAdapter = AndroidTemplateRenderNativeViewFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderNativeViewPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderNativeViewStyleHostAdapter(),
        sharedDataFieldReadTracker = AndroidTemplateRenderNativeViewSharedDataFieldTracker(),
    )
}

internal fun createTemplateRenderTextLayoutHostBindings(
    owner: UniDynamicSharedDataComponent,
): ITemplateRenderTextLayoutHostBindings {
    // The component is stored as the context owner here, alongside its page and vue id.
    val ownerContext = TemplateRenderOwnerContext(
        page = owner._page,
        ownerULTag = owner._vueId,
        owner = owner,
    )
    return TemplateRenderTextLayoutHostBindings(
        factoryHostAdapter = AndroidTemplateRenderTextLayoutFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderTextLayoutPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderTextLayoutStyleHostAdapter(),
    )
}

internal fun createTemplateRenderKotlinElementHostBindings(
    owner: UniDynamicSharedDataComponent,
): ITemplateRenderKotlinElementHostBindings {
    val ownerContext = TemplateRenderOwnerContext(
        page = owner._page,
        ownerULTag = owner._vueId,
        owner = owner,
    )
    return TemplateRenderKotlinElementHostBindings(
        helperHostAdapter = AndroidTemplateRenderKotlinElementHelperHostAdapter(ownerContext = ownerContext),
        factoryHostAdapter = AndroidTemplateRenderKotlinElementFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderKotlinElementPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderKotlinElementStyleHostAdapter(),
        sharedDataFieldReadTracker = AndroidTemplateRenderElementSharedDataFieldTracker(),
    )
}

internal fun createTemplateRenderNativeViewHostBindings(
    owner: UniDynamicSharedDataComponent,
): ITemplateRenderNativeViewHostBindings {
    val ownerContext = TemplateRenderOwnerContext(
        page = owner._page,
        ownerULTag = owner._vueId,
        owner = owner,
    )
    return TemplateRenderNativeViewHostBindings(
        helperHostAdapter = AndroidTemplateRenderNativeViewHelperHostAdapter(ownerContext = ownerContext),
        factoryHostAdapter = AndroidTemplateRenderNativeViewFactoryHostAdapter(ownerContext = ownerContext),
        propertyHostAdapter = AndroidTemplateRenderNativeViewPropertyHostAdapter(),
        styleHostAdapter = AndroidTemplateRenderNativeViewStyleHostAdapter(),
        sharedDataFieldReadTracker = AndroidTemplateRenderNativeViewSharedDataFieldTracker(),
    )
}

/**
 * Three cases, in this order: a dynamic shared-data instance is passed both as the only argument
 * and as the instance; otherwise, when usesScopedSharedData is true, the handle is not run and an
 * empty shared block vector stands in; anything else runs the handle with no arguments.
 */
private fun resolveElementBlock(
    handle: TemplateRenderBlockHandle,
    sharedDataInstance: UniSharedData?,
): Any? {
    if (sharedDataInstance is IUniDynamicSharedData) {
        return normalizeTemplateRenderElementBlock(
            handle.invoke(args = listOf(sharedDataInstance), sharedDataInstance = sharedDataInstance),
        )
    }
    // Reached only when no dynamic instance was passed, so this check never blocks a call that has
    // one.
    if (handle.usesScopedSharedData()) {
        return createElementSharedBlockVector()
    }
    return normalizeTemplateRenderElementBlock(
        invokeWithEmptyArgs(handle = handle),
    )
}

/**
 * Native-view counterpart of resolveElementBlock, with the same three cases in the same order and
 * native-view block vectors.
 */
private fun resolveNativeViewBlock(
    handle: TemplateRenderBlockHandle,
    sharedDataInstance: UniSharedData?,
): Any? {
    if (sharedDataInstance is IUniDynamicSharedData) {
        return normalizeTemplateRenderNativeViewBlock(
            handle.invoke(args = listOf(sharedDataInstance), sharedDataInstance = sharedDataInstance),
        )
    }
    if (handle.usesScopedSharedData()) {
        return createNativeViewSharedBlockVector()
    }
    return normalizeTemplateRenderNativeViewBlock(
        invokeWithEmptyArgs(handle = handle),
    )
}

private fun nativeViewBlockFunction(
    handle: TemplateRenderBlockHandle,
): Function1<UniSharedData, Any?> = {
    sharedData: UniSharedData ->
    resolveNativeViewBlock(
        handle = handle,
        sharedDataInstance = sharedData,
    )
}

/**
 * Recursive, so nesting collapses into vectors: [a, [b], null] becomes a vector of a, b and an
 * empty vector, [x] becomes x itself, and [] takes the else branch and becomes a vector with no
 * children.
 */
internal fun normalizeTemplateRenderElementBlock(
    value: Any?,
): Any? {
    if (value == null) {
        return createElementSharedBlockVector()
    }
    if (value is UTSArray<*>) {
        return when (value.length.toInt()) {
            1 -> normalizeTemplateRenderElementBlock(value[0])
            else -> createElementSharedBlockVector(
                *value.map { child ->
                    normalizeTemplateRenderElementBlock(child)
                }.toTypedArray(),
            )
        }
    }
    if (value is List<*>) {
        return when (value.size) {
            1 -> normalizeTemplateRenderElementBlock(value[0])
            else -> createElementSharedBlockVector(
                *value.map { item ->
                    normalizeTemplateRenderElementBlock(item)
                }.toTypedArray(),
            )
        }
    }
    // A component instance with no block gets an empty vector assigned in place, and the same
    // instance is returned.
    if (value is VueElementVaporComponentInstance && value.block == null) {
        value.block = createElementSharedBlockVector()
    }
    return value
}

/**
 * Native-view counterpart of normalizeTemplateRenderElementBlock with identical rules; only the
 * vector factory and the component instance type differ.
 */
internal fun normalizeTemplateRenderNativeViewBlock(
    value: Any?,
): Any? {
    if (value == null) {
        return createNativeViewSharedBlockVector()
    }
    if (value is UTSArray<*>) {
        return when (value.length.toInt()) {
            1 -> normalizeTemplateRenderNativeViewBlock(value[0])
            else -> createNativeViewSharedBlockVector(
                *value.map { child ->
                    normalizeTemplateRenderNativeViewBlock(child)
                }.toTypedArray(),
            )
        }
    }
    if (value is List<*>) {
        return when (value.size) {
            1 -> normalizeTemplateRenderNativeViewBlock(value[0])
            else -> createNativeViewSharedBlockVector(
                *value.map { item ->
                    normalizeTemplateRenderNativeViewBlock(item)
                }.toTypedArray(),
            )
        }
    }
    if (value is VueNativeViewVaporComponentInstance && value.block == null) {
        value.block = createNativeViewSharedBlockVector()
    }
    return value
}

/**
 * Runs a dynamic-source handle with no arguments and flattens its result into a new array of
 * native-view slots; a null result gives an empty array.
 */
private fun collectNativeViewSlots(
    handle: TemplateRenderBlockHandle,
): UTSArray<Any?> {
    val rawSlots = invokeWithEmptyArgs(handle = handle)
    val target = UTSArray<Any?>()
    appendNativeViewSlots(
        target = target,
        sources = rawSlots,
    )
    return target
}

/**
 * Element counterpart of collectNativeViewSlots.
 */
private fun collectElementSlots(
    handle: TemplateRenderBlockHandle,
): UTSArray<Any?> {
    val rawSlots = invokeWithEmptyArgs(handle = handle)
    val target = UTSArray<Any?>()
    appendElementSlots(
        target = target,
        sources = rawSlots,
    )
    return target
}

/**
 * Appends one slot source and returns the collection to keep using. Null starts a one-item array.
 * A vector source is rebuilt around its appended inner value. Arrays and ArrayLists are changed in
 * place, other lists (read-only ones among them) are copied first, and a single value becomes
 * [existing, new].
 */
private fun appendDynamicSlotSource(
    sources: Any?,
    source: TemplateRenderDynamicSlotSource,
): Any? {
    if (sources == null) {
        val target = UTSArray<Any?>()
        target.add(source)
        return target
    }
    if (sources is TemplateRenderDynamicSlotVectorSource) {
        return TemplateRenderDynamicSlotVectorSource(
            appendDynamicSlotSource(
                sources = sources.value,
                source = source,
            ),
        )
    }
    if (sources is UTSArray<*>) {
        // The unchecked cast lets the array be changed in place, so the caller's array also holds
        // the new source.
        val target = sources as UTSArray<Any?>
        target.add(source)
        return target
    }
    // This check must come before the List branch, because every ArrayList is also a List. It is
    // no `is MutableList` check: read-only lists of Java classes (listOf's Arrays.asList,
    // Collections.unmodifiableList) pass that on the JVM, and their add throws.
    if (sources is ArrayList<*>) {
        val target = sources as ArrayList<Any?>
        target.add(source)
        return target
    }
    if (sources is List<*>) {
        return sources.toMutableList().also { target ->
            target.add(source)
        }
    }
    val target = UTSArray<Any?>()
    target.add(sources)
    target.add(source)
    return target
}

/**
 * Flattens depth-first, so slots land in target in source order. Null entries are skipped at any
 * depth, and any type not matched below aborts with error.
 */
private fun appendNativeViewSlots(
    target: UTSArray<Any?>,
    sources: Any?,
) {
    if (sources == null) {
        return
    }
    // A for-slots source expands into one slot per item through createNativeViewForSlot, and items
    // that yield no slot are dropped by filterNotNull.
    when (sources) {
        is TemplateRenderDynamicSlotSource -> {
            val slot = createNativeViewDynamicSlot(
                slotName = sources.slotName,
                fn = nativeViewBlockFunction(sources.renderBlock),
            )
            // A dynamic slot that comes back null is left out instead of being added as a null
            // entry.
            if (slot != null) {
                target.add(slot)
            }
        }

        is TemplateRenderForSlotsSource -> target.addAll(
            createNativeViewForSlots(
                source = sources.source,
                makeSlot = { itemValue, indexValue, keyValue ->
                    createNativeViewForSlot(
                        forSlotSource = sources,
                        itemValue = itemValue,
                        indexValue = indexValue,
                        keyValue = keyValue,
                    )
                },
            ).filterNotNull(),
        )

        is TemplateRenderDynamicSlotVectorSource -> appendNativeViewSlots(
            target = target,
            sources = sources.value,
        )

        is UTSArray<*> -> for (source in sources) {
            appendNativeViewSlots(
                target = target,
                sources = source,
            )
        }

        is List<*> -> for (source in sources) {
            appendNativeViewSlots(
                target = target,
                sources = source,
            )
        }

        else -> error("Dynamic render data adapter expected a native-view dynamic slot vector.")
    }
}

/**
 * Element counterpart of appendNativeViewSlots, with the same order, the same skipping of nulls
 * and the same error on other types.
 */
private fun appendElementSlots(
    target: UTSArray<Any?>,
    sources: Any?,
) {
    if (sources == null) {
        return
    }
    when (sources) {
        is TemplateRenderDynamicSlotSource -> {
            val slot = createElementDynamicSlot(
                slotName = sources.slotName,
                fn = elementBlockFunction(sources.renderBlock),
            )
            if (slot != null) {
                target.add(slot)
            }
        }

        is TemplateRenderForSlotsSource -> target.addAll(
            createElementForSlots(
                source = sources.source,
                makeSlot = { itemValue, indexValue, keyValue ->
                    createElementForSlot(
                        forSlotSource = sources,
                        itemValue = itemValue,
                        indexValue = indexValue,
                        keyValue = keyValue,
                    )
                },
            ).filterNotNull(),
        )

        is TemplateRenderDynamicSlotVectorSource -> appendElementSlots(
            target = target,
            sources = sources.value,
        )

        is UTSArray<*> -> for (source in sources) {
            appendElementSlots(
                target = target,
                sources = source,
            )
        }

        is List<*> -> for (source in sources) {
            appendElementSlots(
                target = target,
                sources = source,
            )
        }

        else -> error("Dynamic render data adapter expected an element dynamic slot vector.")
    }
}

/**
 * A null handle is replaced by an empty block whose invoke overloads return null, so the named
 * slot is still created.
 */
private fun createNamedNativeViewSlotVector(
    name: String,
    handle: TemplateRenderBlockHandle?,
): UTSArray<*> {
    return createNativeViewDynamicSlotVector(
        createNativeViewDynamicSlot(
            slotName = name,
            fn = nativeViewBlockFunction(handle ?: createEmptyNativeViewSlotBlock()),
        ),
    )
}

/**
 * Builds the one-slot array directly instead of through a vector factory, and a null handle again
 * falls back to an empty block.
 */
private fun createNamedElementSlotVector(
    name: String,
    handle: TemplateRenderBlockHandle?,
): UTSArray<Any?> {
    val target = UTSArray<Any?>()
    target.add(
        createElementDynamicSlot(
            slotName = name,
            fn = elementBlockFunction(handle ?: createEmptyElementSlotBlock()),
        ),
    )
    return target
}

/**
 * Runs the for-slot render block for one item, and an item that is dynamic shared data is also
 * passed as the instance. A null result means no slot for that item.
 */
private fun createNativeViewForSlot(
    forSlotSource: TemplateRenderForSlotsSource,
    itemValue: Any?,
    indexValue: Any?,
    keyValue: Number?,
): NativeViewDynamicSlot? {
    val sharedData = itemValue as? IUniDynamicSharedData
    val rawSlot = if (sharedData != null) {
        forSlotSource.renderBlock.invoke3(itemValue, indexValue, keyValue, sharedData)
    } else {
        forSlotSource.renderBlock.invoke3(itemValue, indexValue, keyValue)
    }
        ?: return null
    // Any non-null result that is not a dynamic slot source is an error rather than being skipped.
    if (rawSlot !is TemplateRenderDynamicSlotSource) {
        error("Dynamic render data adapter expected a native-view dynamic slot source.")
    }
    return createNativeViewDynamicSlot(
        slotName = rawSlot.slotName,
        fn = nativeViewBlockFunction(rawSlot.renderBlock),
    )
}

/**
 * Element counterpart of createNativeViewForSlot, with the same null and type rules.
 */
private fun createElementForSlot(
    forSlotSource: TemplateRenderForSlotsSource,
    itemValue: Any?,
    indexValue: Any?,
    keyValue: Number?,
): DynamicSlot? {
    val sharedData = itemValue as? IUniDynamicSharedData
    val rawSlot = if (sharedData != null) {
        forSlotSource.renderBlock.invoke3(itemValue, indexValue, keyValue, sharedData)
    } else {
        forSlotSource.renderBlock.invoke3(itemValue, indexValue, keyValue)
    }
        ?: return null
    if (rawSlot !is TemplateRenderDynamicSlotSource) {
        error("Dynamic render data adapter expected an element dynamic slot source.")
    }
    return createElementDynamicSlot(
        slotName = rawSlot.slotName,
        fn = elementBlockFunction(rawSlot.renderBlock),
    )
}

/**
 * Adds a named slot to whichever container form sources has and returns the container to keep
 * using: a map gets a block function under name, an array gets a lazy vector builder appended, and
 * the slot-source and list forms come back wrapped in a dynamic slot vector source.
 */
private fun putNativeViewSlot(
    sources: Any?,
    name: String,
    handle: TemplateRenderBlockHandle?,
): Any? {
    return when (sources) {
        is io.dcloud.uts.Map<*, *> -> {
            val target = sources as io.dcloud.uts.Map<String, Any?>
            // Assigning by name replaces an existing slot of the same name, and a missing handle
            // becomes an empty block so the name is still registered.
            target[name] = nativeViewBlockFunction(handle ?: createEmptyNativeViewSlotBlock())
            target
        }

        is UTSArray<*> -> {
            val target = sources as UTSArray<Any?>
            // The slot vector is created lazily when the array entry is invoked.
            val slotVector: () -> UTSArray<*> = {
                createNamedNativeViewSlotVector(
                    name = name,
                    handle = handle,
                )
            }
            // The possibly-null handle is captured and only resolved when the entry is invoked.
            target.add(slotVector)
            target
        }

        is TemplateRenderDynamicSlotSource,
        is TemplateRenderForSlotsSource,
        is TemplateRenderDynamicSlotVectorSource,
        is List<*>,
        -> {
            // An existing vector source is unwrapped first so the result stays one level deep: a
            // vector over [a] plus slot s gives a vector over [a, s], not a vector inside a
            // vector.
            appendDynamicSlotSource(
                sources = when (sources) {
                    is TemplateRenderDynamicSlotVectorSource -> sources.value
                    else -> sources
                },
                source = TemplateRenderDynamicSlotSource(
                    slotName = name,
                    renderBlock = handle ?: createEmptyNativeViewSlotBlock(),
                ),
            ).let { nextSources ->
                TemplateRenderDynamicSlotVectorSource(value = nextSources)
            }
        }

        else -> error("Dynamic render data adapter expected a slot container when creating a native-view slot.")
    }
}

/**
 * Element counterpart of putNativeViewSlot, taking the same container forms and returning the same
 * kinds of result.
 */
private fun putElementSlot(
    sources: Any?,
    name: String,
    handle: TemplateRenderBlockHandle?,
): Any? {
    return when (sources) {
        is io.dcloud.uts.Map<*, *> -> {
            val target = sources as io.dcloud.uts.Map<String, Any?>
            target[name] = elementBlockFunction(handle ?: createEmptyElementSlotBlock())
            target
        }

        is UTSArray<*> -> {
            val target = sources as UTSArray<Any?>
            // The slot vector is created lazily when the array entry is invoked.
            val slotVector: () -> UTSArray<*> = {
                createNamedElementSlotVector(
                    name = name,
                    handle = handle,
                )
            }
            target.add(slotVector)
            target
        }

        is TemplateRenderDynamicSlotSource,
        is TemplateRenderForSlotsSource,
        is TemplateRenderDynamicSlotVectorSource,
        is List<*>,
        -> {
            appendDynamicSlotSource(
                sources = when (sources) {
                    is TemplateRenderDynamicSlotVectorSource -> sources.value
                    else -> sources
                },
                source = TemplateRenderDynamicSlotSource(
                    slotName = name,
                    renderBlock = handle ?: createEmptyElementSlotBlock(),
                ),
            ).let { nextSources ->
                TemplateRenderDynamicSlotVectorSource(value = nextSources)
            }
        }

        else -> error("Dynamic render data adapter expected a slot container when creating a kotlin-element slot.")
    }
}

/**
 * Returns null rather than an empty map when there are neither named slots nor dynamic sources.
 * Named slots map to block functions under their names, and dynamic sources go under the "$" key
 * as an array of closures that each rerun their handle and flatten the result when invoked.
 */
private fun createNativeViewSlotMap(slots: TemplateRenderRawSlots): io.dcloud.uts.Map<String, Any?>? {
    if (slots.namedSlots.isEmpty() && slots.dynamicSources.isEmpty()) {
        return null
    }
    return io.dcloud.uts.Map<String, Any?>().also { target ->
        slots.namedSlots.forEach { source ->
            target[source.slotName] = nativeViewBlockFunction(source.renderBlock)
        }
        if (slots.dynamicSources.isNotEmpty()) {
            val dynamicVector = UTSArray<Any?>()
            slots.dynamicSources.forEach { source ->
                val adapter: () -> UTSArray<*> = {
                    collectNativeViewSlots(handle = source)
                }
                dynamicVector.add(adapter)
            }
            // Written after the named slots, so this entry replaces a named slot that is also
            // called "$".
            target["$"] = dynamicVector
        }
    }
}

/**
 * Element counterpart of createNativeViewSlotMap, with the same null result, key layout and lazy
 * "$" entry.
 */
private fun createElementSlotMap(slots: TemplateRenderRawSlots): io.dcloud.uts.Map<String, Any?>? {
    if (slots.namedSlots.isEmpty() && slots.dynamicSources.isEmpty()) {
        return null
    }
    return io.dcloud.uts.Map<String, Any?>().also { target ->
        slots.namedSlots.forEach { source ->
            target[source.slotName] = elementBlockFunction(source.renderBlock)
        }
        if (slots.dynamicSources.isNotEmpty()) {
            val dynamicVector = UTSArray<Any?>()
            slots.dynamicSources.forEach { source ->
                val adapter: () -> UTSArray<*> = {
                    collectElementSlots(handle = source)
                }
                dynamicVector.add(adapter)
            }
            target["$"] = dynamicVector
        }
    }
}

// Directions 0..3 are passed through unchanged; anything else is rejected.
private fun toNativeScrollDirection(
    direction: Int,
): Int = when (direction) {
    0 -> 0
    1 -> 1
    2 -> 2
    3 -> 3
    else -> error("Dynamic render data adapter received unsupported native-view scroll-view direction: $direction")
}

/**
 * Elements come back as they are, null stays null and fragments recurse into their nodes. Anything
 * else is normalized into an element block first, so lists become vectors before
 * VueElement.getRootElement picks the root.
 */
private fun Any?.toRootElement(): UniElement? {
    if (this is UniElement) {
        return this
    }
    if (this == null) {
        return null
    }
    if (this is VaporFragment) {
        return nodes.toRootElement()
    }
    return VueElement.getRootElement(
        blocks = normalizeTemplateRenderElementBlock(this),
    )
}

/**
 * The handle has no shared-data parameter and both invoke overloads return null, which
 * normalizeTemplateRenderElementBlock turns into an empty vector.
 */
private fun createEmptyElementSlotBlock(): TemplateRenderBlockHandle = object : TemplateRenderBlockHandle {
    override val sharedDataParamIndex: Int?
        get() = null

    override fun invoke(args: List<Any?>): Any? = null

    override fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData): Any? = null
}

/**
 * Native-view counterpart of createEmptyElementSlotBlock; each call builds a new object.
 */
private fun createEmptyNativeViewSlotBlock(): TemplateRenderBlockHandle = object : TemplateRenderBlockHandle {
    override val sharedDataParamIndex: Int?
        get() = null

    override fun invoke(args: List<Any?>): Any? = null

    override fun invoke(args: List<Any?>, sharedDataInstance: IUniDynamicSharedData): Any? = null
}

internal fun applyNativeViewDynamicProps(
    view: UniNativeBaseView,
    props: Any?,
) {
    // Props must be a Kotlin Map, and an empty map changes nothing.
    if (props !is Map<*, *>) {
        error("Dynamic render data adapter expected a dynamic props object.")
    }
    for ((key, value) in props) {
        // Non-string keys are skipped without an error, and the rest are applied in the map's
        // iteration order.
        val name = key as? String ?: continue
        view.setAnyAttribute(name, value)
    }
}

/**
 * The returned wrapper sends every call to the handle through the element vapor context, using the
 * frame stack in ElementVaporCtxBlockHandle.
 */
internal fun createElementVaporCtxBlockHandle(
    handle: TemplateRenderBlockHandle,
): TemplateRenderBlockHandle = ElementVaporCtxBlockHandle(handle)

internal fun createNativeViewVaporCtxBlockHandle(
    handle: TemplateRenderBlockHandle,
): TemplateRenderBlockHandle = NativeViewVaporCtxBlockHandle(handle)

/**
 * An item that is itself dynamic shared data is passed twice, as the loop item and as the
 * instance; other items use the overload without an instance.
 */
internal fun invokeTemplateRenderForBlock(
    handle: TemplateRenderBlockHandle,
    itemValue: Any?,
    indexValue: Any?,
    keyValue: Any?,
): Any? {
    if (itemValue is IUniDynamicSharedData) {
        return handle.invoke3(itemValue, indexValue, keyValue, itemValue)
    }
    return handle.invoke3(itemValue, indexValue, keyValue)
}

/**
 * Accepts exactly the types that putNativeViewSlot and putElementSlot handle, so a true result
 * means those calls will not reach their error branch.
 */
internal fun isTemplateRenderSlotContainer(
    value: Any?,
): Boolean = value is io.dcloud.uts.Map<*, *> ||
    value is UTSArray<*> ||
    value is TemplateRenderDynamicSlotSource ||
    value is TemplateRenderForSlotsSource ||
    value is TemplateRenderDynamicSlotVectorSource ||
    value is List<*>

// Applies only declarations without a custom property name.
internal fun materializeElementExtStyle(
    element: UniElement,
    declarations: List<DynamicStyleDeclarationPayload>,
) {
    for (payload in declarations) {
        if (payload.customPropertyName == null) {
            element.updateStyle(
                payload.propertyId,
                materializeTemplateRenderStyleConstValue(
                    payload.value,
                    requireUniDynamicSharedDataStyleHostFactory(),
                ),
            )
        }
    }
}

// Accepts an element anchor, null, or 0 as the first-child sentinel.
internal fun normalizeElementInsertionAnchor(
    anchor: Any?,
): Any? {
    if (anchor == null) {
        return null
    }
    if (anchor is UniElement) {
        return anchor
    }
    if (anchor !is Number) {
        error("Dynamic render data adapter expected an element insertion anchor node or the first-child sentinel.")
    }
    // Any Number type passes if toInt gives 0, so 0.5 truncates to 0 and is accepted; the result
    // is always the Int 0, whatever the input's type.
    if (anchor.toInt() != 0) {
        error("Dynamic render data adapter expected an element insertion anchor node or the first-child sentinel.")
    }
    return 0
}

/**
 * Accepts null, a shared-data component or, only when allowComponentName is true, a component name
 * string, and returns the input unchanged.
 */
internal fun requireElementComponent(
    component: Any?,
    allowComponentName: Boolean,
): Any? {
    if (component == null) {
        return null
    }
    if (component is UniSharedDataComponent) {
        return component
    }
    if (component !is String) {
        error("Dynamic render data adapter expected a component shared-data instance.")
    }
    if (!allowComponentName) {
        error("Dynamic render data adapter expected a component shared-data instance.")
    }
    return component
}

/**
 * Resolution goes through toRootElement, so fragments and block lists are accepted as long as a
 * root element can be found under them.
 */
internal fun requireElementNode(
    node: Any?,
): UniElement {
    return node.toRootElement()
        ?: error("Dynamic render data adapter expected an element node.")
}

/**
 * Text nodes are checked before root-element resolution and returned as they are; every other
 * target must resolve to an element.
 */
internal fun requireElementTextTarget(
    target: Any?,
): Any {
    if (target is UniText) {
        return target
    }
    return target.toRootElement()
        ?: error("Dynamic render data adapter expected an element text target.")
}

/**
 * Only null is rejected, and the caller supplies the failure message.
 */
internal fun requireHostUpdateKey(
    key: Any?,
    message: String,
): Any {
    return key ?: error(message)
}

/**
 * Succeeds only when exactly one native view lies under the node, because resolveNativeBaseView
 * returns null both for none and for several.
 */
internal fun requireNativeNode(
    node: Any?,
): UniNativeBaseView {
    return resolveNativeBaseView(node)
        ?: error("Dynamic render data adapter expected a native-view node.")
}

/**
 * Only a boxed Int passes, so a Long or a Double fails even when it holds a whole number.
 */
internal fun requireStaticForSource(
    source: Any?,
    message: String,
): Int {
    return source as? Int ?: error(message)
}

internal fun requireTextLayoutNode(
    node: Any?,
): UniTextLayout {
    return node as? UniTextLayout
        ?: error("Dynamic render data adapter expected a text-layout node.")
}

internal fun toDisplayText(
    value: Any?,
): String = toDisplayString(value)

internal fun unitValue(
    value: Float,
    unit: Int,
): UniCSSUnitValue = UniCSSUnitValue(value, unit)

// Returns the single native view below the value, or null when there is none or more than one.
private fun resolveNativeBaseView(
    value: Any?,
): UniNativeBaseView? {
    if (value == null) {
        return null
    }
    if (value is UniNativeBaseView) {
        return value
    }
    // Looking up a component with no block assigns it an empty vector as a side effect before its
    // block is searched.
    if (value is VueNativeViewVaporComponentInstance) {
        if (value.block == null) {
            value.block = createNativeViewSharedBlockVector()
        }
        return resolveNativeBaseView(value.block)
    }
    if (value is VueNativeViewDynamicFragment) {
        return resolveNativeBaseView(value.nodes)
    }
    if (value is VaporFragment) {
        return resolveNativeBaseView(value.nodes)
    }
    // A second view among the children ends the search with null, so [null, viewA, fragment
    // holding viewB] gives null while [null, viewA] gives viewA. A child that itself holds several
    // views resolves to null and is skipped, so [vector with two views, viewA] still gives viewA.
    if (value is BlockVector) {
        val count = value.children.length.toInt()
        var found: UniNativeBaseView? = null
        for (index in 0 until count) {
            val child = value.children[index]
            val view = resolveNativeBaseView(child) ?: continue
            if (found != null) {
                return null
            }
            found = view
        }
        return found
    }
    return null
}

/**
 * Null passes through as null, and any other value is copied into a new array, failing if it is
 * not a list.
 */
internal fun normalizeNativeTransform(
    value: Any?,
): UTSArray<Any>? {
    if (value == null) {
        return null
    }
    return requireTypedUtsArray<Any>(
        value = value,
        message = "Dynamic render data adapter expected a transform function list.",
    )
}

/**
 * Same rules as normalizeNativeTransform: null passes through, and any other value must be a list
 * of non-null items.
 */
internal fun normalizeNativeTransitionProperties(
    value: Any?,
): UTSArray<Any>? {
    if (value == null) {
        return null
    }
    return requireTypedUtsArray<Any>(
        value = value,
        message = "Dynamic render data adapter expected a transition-property list.",
    )
}

/**
 * Unlike the two normalizers above, null is rejected here, because it is neither array nor list
 * and so fails with the message.
 */
internal fun requireNativeTransitionTimingFunctions(
    value: Any?,
): UTSArray<Any> {
    return requireTypedUtsArray<Any>(
        value = value,
        message = "Dynamic render data adapter expected a transition-timing-function list.",
    )
}

// Copies a UTSArray or List into a new UTSArray, failing with the message on a non-list or an item of the wrong type.
private inline fun <reified T> requireTypedUtsArray(
    value: Any?,
    message: String,
): UTSArray<T> {
    // Items go into a new array, so later changes to the input do not reach the result.
    val result = UTSArray<T>()
    val appendItem: (Any?) -> Unit = { item ->
        if (item !is T) {
            error(message)
        }
        result.add(item)
    }
    if (value is UTSArray<*>) {
        for (item in value) {
            appendItem(item)
        }
    } else {
        if (value !is List<*>) {
            error(message)
        }
        for (item in value) {
            appendItem(item)
        }
    }
    return result
}
