/*
 * Builds a component instance for native-view rendering. Unlike the element variant, it requires
 * its VueNativeView, so parent and scope are always set. Raw slots are copied in the same way,
 * with named slots wrapped as NativeViewVaporSlotClass.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.resolveUTSValueIterator

class VueNativeViewVaporComponentInstance : VueTemplateVaporComponentInstance<UniNativeBaseView> {
    var rawSlots: Map<String, Any> = Map();

    constructor(vueInstance: VueNativeView, component: UniSharedDataComponent?, rawSlots: Map<String, Any>? = null) : super(component) {
        // The parent is whichever instance is current on the VueNativeView at construction time.
        this.parent = vueInstance.currentInstance;
        this.scope = EffectScope(vueInstance);
        this.scope!!.initialize(true);
        if (rawSlots != null) {
            for (slot in resolveUTSValueIterator(rawSlots)) {
                // Each entry is a [name, value] pair. "$" keeps its raw array, and every other
                // name is wrapped as a NativeViewVaporSlotClass.
                val (name, args) = slot as UTSArray<Any?>;
                if (name == "$") {
                    this.rawSlots.set(name as String, args as UTSArray<Any?>);
                } else {
                    this.rawSlots.set(name as String, NativeViewVaporSlotClass(args.toFn1()));
                }
            }
        }
    }
}
