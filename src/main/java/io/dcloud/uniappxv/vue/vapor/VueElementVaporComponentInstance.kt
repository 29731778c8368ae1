/*
 * Builds a component instance for element rendering. When a VueElement is passed, it takes its
 * parent from that element's current instance and gets its own EffectScope; without one, neither
 * is set here. Raw slot entries are copied in, and every name except "$" is wrapped as a
 * VaporSlotClass built from args.toFn1().
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.resolveUTSValueIterator

class VueElementVaporComponentInstance : VueTemplateVaporComponentInstance<UniElement> {
    var rawSlots: Map<String, Any> = Map();

    constructor(component: UniSharedDataComponent?, rawSlots: Map<String, Any>? = null, vueInstance: VueElement? = null) : super(component) {
        if (vueInstance != null) {
            this.parent = vueInstance.currentInstance;
            this.scope = EffectScope(vueInstance);
            this.scope!!.initialize(true);
        }
        if (rawSlots != null) {
            for (slot in resolveUTSValueIterator(rawSlots)) {
                val (name, args) = slot as UTSArray<Any?>;
                if (name == "$") {
                    this.rawSlots.set(name as String, args as UTSArray<Any?>);
                } else {
                    this.rawSlots.set(name as String, VaporSlotClass(args.toFn1()));
                }
            }
        }
    }
}
