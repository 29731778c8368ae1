/*
 * Connects a dynamic template renderer to the element runtime's top-level functions in
 * io.dcloud.uniappxv.vue. Each override takes loosely typed arguments and
 * TemplateRenderBlockHandle callbacks, checks or converts them through helper functions, and
 * forwards them to the runtime, several of them together with owner.page. Block handles are not
 * run up front. They are wrapped in lambdas that the runtime calls later: per item for the v-for
 * builders, and on demand for conditions, keys and slot fallbacks. Dynamic slots, slot vectors and
 * for-slots only pack their arguments into source objects, and teleport always throws.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.dynamic.DynamicStyleDeclarationPayload
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementFactoryResultHostAdapter
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHelperHostAdapter
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTeleportProps
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.ElementRecycleContext
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread

/**
 * One object implements both the helper interface and the factory-result interface, so
 * elementFactory can finish its own result through finalizeElementFactoryResult. The owner context
 * goes to the base class and is read here only for its page.
 */
internal class AndroidTemplateRenderKotlinElementHelperHostAdapter(
  owner: TemplateRenderOwnerContext,
) :
  BaseTemplateRenderElementHelperAdapter(owner),
  ITemplateRenderKotlinElementHelperHostAdapter,
  ITemplateRenderKotlinElementFactoryResultHostAdapter {
  override fun childElement(node: Any?): Any? {
    return io.dcloud.uniappxv.vue.childElement(requireElementNode(node))
  }

  override fun createElementComponent(source: TemplateRenderComponentSource): Any? {
    // The second argument is false here, while createElementComponentWithFallback passes true and
    // forwards the result without a cast. Because of the as? cast below, a component that is not a
    // UniSharedDataComponent reaches the runtime as null.
    val component = requireElementComponent(source.component, false)
    // null is passed for the second runtime argument, and the raw slots become a slot map. The
    // runtime's result is normalized before it returns to the template renderer.
    return normalizeTemplateRenderElementBlock(
      io.dcloud.uniappxv.vue.createElementComponent(
        component as? UniSharedDataComponent,
        null,
        createElementSlotMap(source.rawSlots),
        source.isSingleRoot,
      ),
    )
  }

  override fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any? {
    return normalizeTemplateRenderElementBlock(
      io.dcloud.uniappxv.vue.createElementComponentWithFallback(
        owner.page,
        requireElementComponent(source.component, true),
        null,
        createElementSlotMap(source.rawSlots),
        source.isSingleRoot,
      ),
    )
  }

  override fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any? {
    // Unlike the two component builders, this result is returned without
    // normalizeTemplateRenderElementBlock, and source.once is forwarded as an extra argument.
    return io.dcloud.uniappxv.vue.createElementDynamicComponent(
      owner.page,
      resolveDynamicComponent(source),
      null,
      createElementSlotMap(source.rawSlots),
      source.isSingleRoot,
      source.once,
    )
  }

  override fun createElementDynamicSlot(
    slotName: String,
    renderBlock: TemplateRenderBlockHandle,
  ): TemplateRenderDynamicSlotSource {
    // No element is built here; the name and block are only wrapped in a
    // TemplateRenderDynamicSlotSource.
    return TemplateRenderDynamicSlotSource(slotName, renderBlock)
  }

  override fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource {
    return TemplateRenderDynamicSlotVectorSource(value)
  }

  override fun createElementFor(
    source: Any?,
    renderBlock: TemplateRenderBlockHandle,
    keyBlock: TemplateRenderBlockHandle?,
  ): Any? {
    // The source is captured in a constant lambda, so every call from the runtime sees the same
    // value. Each item's render output is normalized, but the key block's result is passed on raw
    // through invokeRenderBlock, so the key keeps the type the block returned.
    return io.dcloud.uniappxv.vue.createElementFor(
      owner.page,
      { source },
      { item, key, index -> invokeNormalizedRenderBlock(renderBlock, item, key, index) },
      if (keyBlock != null) {
        { item, key, index -> invokeRenderBlock(keyBlock, item, key, index) }
      } else {
        null
      },
      0,
    )
  }

  override fun createElementForSlots(
    source: Any?,
    renderBlock: TemplateRenderBlockHandle,
  ): TemplateRenderForSlotsSource {
    return TemplateRenderForSlotsSource(source, renderBlock)
  }

  override fun createElementIf(
    conditionBlock: TemplateRenderBlockHandle,
    positiveBlock: TemplateRenderBlockHandle,
    negativeBlock: TemplateRenderBlockHandle?,
  ): Any? {
    // The condition handle runs with empty arguments each time the runtime calls the lambda, and
    // its raw result is used as the condition. A missing negative block becomes null rather than
    // an empty render.
    return io.dcloud.uniappxv.vue.createElementIf(
      owner.page,
      { evaluateRenderBlock(conditionBlock) },
      toElementBlockRender(positiveBlock),
      if (negativeBlock != null) toElementBlockRender(negativeBlock) else null,
    )
  }

  override fun createElementKeyedFragment(
    keyBlock: TemplateRenderBlockHandle,
    renderBlock: TemplateRenderBlockHandle,
  ): Any? {
    // The key is read lazily, and each read goes through requireKeyedFragmentKey before the
    // runtime compares it.
    return io.dcloud.uniappxv.vue.createElementKeyedFragment(
      owner.page,
      { requireKeyedFragmentKey(keyBlock) },
      toElementBlockRender(renderBlock),
    )
  }

  override fun createElementRecycleContext(): Any? {
    return io.dcloud.uniappxv.vue.createElementRecycleContext()
  }

  /**
   * The item output goes through invokeNormalizedElementBlock, and flags pass through unchanged to
   * the runtime.
   */
  override fun createElementRecycleFor(
    recycleContext: Any?,
    source: Any?,
    renderBlock: TemplateRenderBlockHandle,
    keyBlock: TemplateRenderBlockHandle?,
    typeBlock: TemplateRenderBlockHandle?,
    flags: Int,
  ): Any? {
    // A recycleContext of any other type is passed on as null. Without a key block an item is
    // keyed by its v-for key (its index in an array); without a type block all items share one
    // type. Neither renders the item again.
    return io.dcloud.uniappxv.vue.createElementRecycleFor(
      owner.page,
      recycleContext as? ElementRecycleContext,
      { source },
      { item, key, index -> invokeNormalizedElementBlock(renderBlock, item, key, index) },
      { item, key, index -> invokeKeyedDisplayText(keyBlock, renderBlock, item, key, index) },
      { item, key, index -> invokeDisplayText(typeBlock, renderBlock, item, key, index) },
      flags,
    )
  }

  override fun createElementSlot(
    node: Any?,
    slotName: String,
    getSlotPropsBlock: TemplateRenderBlockHandle?,
    fallbackBlock: TemplateRenderBlockHandle?,
  ): Any? {
    // Without a fallback block the slot falls back to an empty shared block vector.
    val fallback = (if (fallbackBlock != null) toElementBlockRender(fallbackBlock) else null)
      ?: { sharedData: UniSharedData -> createSharedBlockVector(sharedData) }
    // This check runs before the container branch. If it did not, a slot container with a props
    // getter would quietly lose getSlotPropsBlock; instead the combination fails.
    if (getSlotPropsBlock != null && isTemplateRenderSlotContainer(node)) {
      throw IllegalStateException("Dynamic render data adapter element slot containers do not support getSlotProps.")
    }
    // A slot container without a props getter gets the original fallbackBlock handle, which may be
    // null, not the fallback lambda built above.
    if (node != null && getSlotPropsBlock == null && isTemplateRenderSlotContainer(node)) {
      return createSlotContainerElementSlot(node, slotName, fallbackBlock)
    }
    // Any other node, including null, goes to the page-level runtime slot. The node itself is not
    // passed on here.
    return io.dcloud.uniappxv.vue.createElementSlot(
      owner.page,
      slotName,
      toSlotPropsGetter(getSlotPropsBlock),
      fallback,
    )
  }

  override fun createElementStaticFor(
    source: Any?,
    renderBlock: TemplateRenderBlockHandle,
  ): Any? {
    // The source must pass requireStaticForSource, whose message expects a number, before the loop
    // is built. Unlike the other loop builders, no page is passed.
    return io.dcloud.uniappxv.vue.createElementStaticFor(
      requireStaticForSource(
        source,
        "Dynamic render data adapter expected an element static v-for source number.",
      ),
      { item, key, index -> invokeNormalizedStaticForBlock(renderBlock, item, key, index) },
    )
  }

  override fun createElementTeleport(
    props: TemplateRenderTeleportProps,
    childrenBlock: TemplateRenderBlockHandle,
  ): Any? {
    throw UnsupportedOperationException("Dynamic render data adapter does not support element teleport yet.")
  }

  override fun elementFactory(
    factory: TemplateRenderBlockHandle,
    root: Boolean,
  ): Any? {
    // The factory block runs at once with empty arguments. With root = false, finalizing returns
    // the block unchanged.
    return finalizeElementFactoryResult(
      invokeWithEmptyArgs(factory),
      root,
    )
  }

  override fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any? {
    // Root factory results mark their element as the page root.
    val element: UniElement? = if (root) findRootElement(block) else null
    if (element != null) {
      // If findRootElement returns null, nothing is marked, but the block is still returned as it
      // was.
      element.ext["\$root"] = true
    }
    return block
  }

  override fun nextElement(node: Any?): Any? {
    return io.dcloud.uniappxv.vue.nextElement(requireElementNode(node))
  }

  override fun nthChildElement(
    node: Any?,
    index: Int,
  ): Any? {
    return io.dcloud.uniappxv.vue.nthChildElement(
      requireElementNode(node),
      index,
    )
  }

  override fun renderElementEffect(
    callback: (Boolean) -> Any?,
    noLifecycle: Boolean,
  ) {
    // The effect is pinned to the DOM run thread. The callback is wrapped in a new lambda, and
    // noLifecycle passes through unchanged.
    io.dcloud.uniappxv.vue.renderElementEffect(
      { callback(it) },
      runThread = UniSharedDataRunThread.DOM,
      noLifecycle = noLifecycle,
    )
  }

  override fun setElementExtStyle(node: Any?, value: List<DynamicStyleDeclarationPayload>) {
    materializeElementExtStyle(requireElementNode(node), value)
  }

  override fun setElementInsertionState(
    node: Any?,
    anchor: Any?,
  ) {
    io.dcloud.uniappxv.vue.setElementInsertionState(
      requireElementNode(node),
      normalizeElementInsertionAnchor(anchor),
    )
  }

  override fun setElementText(
    node: Any?,
    value: Any?,
  ) {
    // Text goes through requireElementTextTarget, not requireElementNode, and the value is turned
    // into display text before the runtime sets it.
    io.dcloud.uniappxv.vue.setElementText(
      requireElementTextTarget(node),
      toDisplayText(value),
    )
  }

  override fun toDisplayString(value: Any?): Any? {
    return io.dcloud.uniappxv.vue.toDisplayString(value)
  }

  override fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
    return createElementVaporCtxBlockHandle(renderBlock)
  }

  /**
   * Stateless helpers used by the lambdas above. Each one runs a block with the triple (source,
   * item, index), and the v-for callers fill that triple with item, key and index.
   */
  companion object {
    /**
     * Turns the type block result into a string; with no type block every item gets the type "",
     * without rendering it again.
     */
    internal fun invokeDisplayText(
      fallbackBlock: TemplateRenderBlockHandle?,
      renderBlock: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): String {
      if (fallbackBlock == null) {
        return ""
      }
      return toDisplayText(
        invokeTemplateRenderForBlock(
          fallbackBlock,
          source,
          item,
          index,
        ),
      )
    }

    /**
     * Same as invokeDisplayText but for the key. The arguments are the item, its v-for key and its
     * index, so a list without a key block is keyed by each item's v-for key (its index in an
     * array).
     */
    internal fun invokeKeyedDisplayText(
      keyBlock: TemplateRenderBlockHandle?,
      renderBlock: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): String {
      if (keyBlock == null) {
        // With no key block, the second lambda argument becomes the key directly. For example, a
        // v-for key of 2 becomes toDisplayText(2).
        return toDisplayText(item)
      }
      return toDisplayText(
        invokeTemplateRenderForBlock(
          keyBlock,
          source,
          item,
          index,
        ),
      )
    }

    internal fun invokeNormalizedElementBlock(
      handle: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): Any? {
      return normalizeTemplateRenderElementBlock(
        invokeTemplateRenderForBlock(
          handle,
          source,
          item,
          index,
        ),
      )
    }

    /**
     * This body is identical to invokeNormalizedElementBlock and invokeNormalizedStaticForBlock.
     * The three names only tell which builder uses each one.
     */
    internal fun invokeNormalizedRenderBlock(
      handle: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): Any? {
      return normalizeTemplateRenderElementBlock(
        invokeTemplateRenderForBlock(
          handle,
          source,
          item,
          index,
        ),
      )
    }

    internal fun invokeNormalizedStaticForBlock(
      handle: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): Any? {
      return normalizeTemplateRenderElementBlock(
        invokeTemplateRenderForBlock(
          handle,
          source,
          item,
          index,
        ),
      )
    }

    /**
     * This variant does no normalization; createElementFor uses it for the key getter.
     */
    internal fun invokeRenderBlock(
      handle: TemplateRenderBlockHandle,
      source: Any?,
      item: Any?,
      index: Number,
    ): Any? {
      return invokeTemplateRenderForBlock(
        handle,
        source,
        item,
        index,
      )
    }

    internal fun evaluateRenderBlock(handle: TemplateRenderBlockHandle): Any? {
      // Runs a handle with no item arguments, as the if-condition lambda does.
      return invokeWithEmptyArgs(handle)
    }

    internal fun createSharedBlockVector(sharedData: UniSharedData): BlockVector {
      // Used by createElementSlot's default fallback, whose lambda receives sharedData.
      return io.dcloud.uniappxv.vue.createElementSharedBlockVector()
    }

    internal fun requireKeyedFragmentKey(keyBlock: TemplateRenderBlockHandle): Any? {
      // Unlike an if condition, a key result must pass requireHostUpdateKey before the runtime
      // sees it.
      return requireHostUpdateKey(
        invokeWithEmptyArgs(keyBlock),
        "Dynamic render data adapter expected a keyed fragment key for kotlin-element rendering.",
      )
    }
  }
}
