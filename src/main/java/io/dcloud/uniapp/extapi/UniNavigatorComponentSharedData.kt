/*
 * Holds one reactive Boolean, a, for a navigator component and renders that component as either a
 * text node or a plain view, in two forms: an element tree and a native view tree. Reads of a go
 * through get_a, which records the read with the given reactivity object, so the render condition
 * that calls it depends on a. Writes arrive by key through _setData, which stores the value,
 * queues jobs for that key and sets bit 1 of _flag0. Both render methods build two factories
 * first, then pick one with a condition that reads a, and attach the default slot to whichever
 * node is chosen.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity

class UniNavigatorComponentSharedData : io.dcloud.uniappxv.shareddata.UniSharedDataComponent {
    override fun get_filename(): String = "uni_modules/uni-navigator/components/navigator/navigator.uvue"
    var a: Boolean = false
    /**
     * Records a GET of key "a" on this object before returning the field, so whichever render
     * condition calls it is registered as depending on "a".
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "a")
        return a
    }
    constructor(scope: io.dcloud.uniappxv.shareddata.UniSharedDataPage, options: io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions) : super(scope, options) {}
    /**
     * Keys other than "a" fall through the when and change nothing. The cast throws if value is
     * null or not a Boolean, before any field, job or flag is touched.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as Boolean
                _queueJobs(key)
                _flag0 = _flag0 or 1
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val _ctx = this
        val _cache = this._page
        val r = __elementVueReactivity
        // Both factories tag their node with the custom name "navigator". The flatten argument is
        // true only when _flatten equals 1, so 0, 2 or any other value builds an unflattened node.
        val _component_text = io.dcloud.uniappxv.vue.elementFactory(_cache, fun (p): UniElement {
            val __type = "navigator"
            val it = p.createTextElement(_ctx._flatten != 0 && _ctx._flatten == 1)
            it.setCustomTagName(__type)
            return it as UniElement
        }
        , true)
        val _component_view = io.dcloud.uniappxv.vue.elementFactory(_cache, fun (p): UniElement {
            val __type = "navigator"
            val it = p.createViewElement(_ctx._flatten != 0 && _ctx._flatten == 1)
            it.setCustomTagName(__type)
            return it as UniElement
        }
        , true)
        // Renders a text element while "a" is set, otherwise a view element; both forward the default slot.
        return io.dcloud.uniappxv.vue.createElementIf(_cache, fun (): Boolean {
            return _ctx.get_a(r)
        }
        , fun (): UniElement? {
            val element = _component_text()
            io.dcloud.uniappxv.vue.setElementInsertionState(element, null)
            io.dcloud.uniappxv.vue.createElementSlot(_cache, "default", null)
            return element
        }
        , fun (): UniElement {
            val element = _component_view()
            io.dcloud.uniappxv.vue.setElementInsertionState(element, null)
            io.dcloud.uniappxv.vue.createElementSlot(_cache, "default", null)
            return element
        }
        )
    }
    override fun _renderNativeView(): Any? {
        val _ctx = this
        val _cache = this._page
        val r = __nativeViewVueReactivity
        val _component_text = io.dcloud.uniappxv.vue.nativeViewFactory(_cache, fun (p): Array<UniNativeBaseView?> {
            return arrayOf(p.createNativeTextView(_ctx._flatten != 0 && _ctx._flatten == 1))
        }
        , true)
        val _component_view = io.dcloud.uniappxv.vue.nativeViewFactory(_cache, fun (p): Array<UniNativeBaseView?> {
            return arrayOf(p.createNativeView(_ctx._flatten != 0 && _ctx._flatten == 1))
        }
        , true)
        // Makes the same choice as the element path: the text view when get_a returns true,
        // otherwise the plain view. Each factory returns a one-entry array, so index 0 is its only
        // view.
        return io.dcloud.uniappxv.vue.createNativeViewIf(_cache, fun (): Boolean {
            return _ctx.get_a(r)
        }
        , fun (): UniNativeBaseView? {
            val view = _component_text()[0]
            io.dcloud.uniappxv.vue.createNativeViewSlot(_cache, "default", null)
            return view
        }
        , fun (): UniNativeBaseView? {
            val view = _component_view()[0]
            io.dcloud.uniappxv.vue.createNativeViewSlot(_cache, "default", null)
            return view
        }
        )
    }
}
