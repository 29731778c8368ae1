/*
 * Backs an open-location page with seven reactive fields: a holds an optional child component, and
 * h, l, o, q, s and u hold strings shown as text. Each get_ accessor records a read of its own key
 * with the given reactivity object before returning the field. _setData stores a value by key,
 * queues jobs for that key and ORs a distinct bit into _flag0. Both render methods build the same
 * page, as an element tree or as a flat array of native views, mount the component from a, and
 * register one effect that writes each string into its text node. That effect rewrites a node on
 * first mount or when its bit in _flag0 is set, so the bits set in _setData decide which texts
 * change on later runs.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity

class UniOpenLocationPageSharedData : io.dcloud.uniappxv.shareddata.UniSharedDataPage {
    override fun get_filename(): String = "uni_modules/uni-openLocation/pages/openLocation/openLocation.uvue"
    var a: io.dcloud.uniappxv.shareddata.UniSharedDataComponent? = null
    /**
     * Like every accessor below, this tracks a read of its own key, so the caller is registered as
     * depending on that key and nothing else.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "a")
        return a
    }
    var h: String = ""
    fun get_h(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "h")
        return h
    }
    var l: String = ""
    fun get_l(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "l")
        return l
    }
    var o: String = ""
    fun get_o(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "o")
        return o
    }
    var q: String = ""
    fun get_q(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "q")
        return q
    }
    var s: String = ""
    fun get_s(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "s")
        return s
    }
    var u: String = ""
    fun get_u(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "u")
        return u
    }
    constructor(scope: Any, options: io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions) : super(scope, options) {}
    /**
     * Each key maps to its own power-of-two bit: a→1, h→128, l→2048, o→16_384, q→65_536, s→262_144
     * and u→1_048_576, which are bits 0, 7, 11, 14, 16, 18 and 20, so several pending changes
     * combine without clashing. For example, setting "h" and then "q" leaves at least 128 + 65_536
     * = 65_664 set in _flag0. Unknown keys change nothing. A string key throws on null or a
     * non-String value, while "a" accepts null.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as UniSharedDataComponent?
                _queueJobs(key)
                _flag0 = _flag0 or 1
            }
            "h" -> {
                this.h = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 128
            }
            "l" -> {
                this.l = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 2048
            }
            "o" -> {
                this.o = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 16_384
            }
            "q" -> {
                this.q = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 65_536
            }
            "s" -> {
                this.s = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 262_144
            }
            "u" -> {
                this.u = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 1_048_576
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val _ctx = this
        val _cache = this._page
        val r = __elementVueReactivity
        // Root R is flattened only when _flatten is 1 and holds three views, A, B and C. A wraps a
        // view that wraps text T1. B wraps a view holding a childless view and text T2. C holds
        // view G, which holds texts T3 and T4, then view D, whose only child E holds view F
        // (containing text T5) followed by text T6.
        val _component_view = io.dcloud.uniappxv.vue.elementFactory(_cache, fun (p): UniElement {
            val view_view_view_text = p.createViewElement(_ctx._flatten != 0 && _ctx._flatten == 1)
            val view_view_view = p.createViewElement(false)
            val view_view = p.createViewElement(false)
            view_view.appendChild(p.createTextElement(false) as UniElement)
            view_view_view.appendChild(view_view as UniElement)
            view_view_view_text.appendChild(view_view_view as UniElement)
            val view_view_text_view = p.createViewElement(false)
            val view_view_text_view_view = p.createViewElement(false)
            view_view_text_view_view.appendChild(p.createViewElement(false) as UniElement)
            view_view_text_view_view.appendChild(p.createTextElement(false) as UniElement)
            view_view_text_view.appendChild(view_view_text_view_view as UniElement)
            view_view_view_text.appendChild(view_view_text_view as UniElement)
            val view_text_text = p.createViewElement(false)
            val view_text_text_text = p.createViewElement(false)
            view_text_text_text.appendChild(p.createTextElement(false) as UniElement)
            view_text_text_text.appendChild(p.createTextElement(false) as UniElement)
            view_text_text.appendChild(view_text_text_text as UniElement)
            val view_view_view_view = p.createViewElement(false)
            val view_view_view_view_view_text = p.createViewElement(false)
            val view_view_view_view_text = p.createViewElement(false)
            view_view_view_view_text.appendChild(p.createTextElement(false) as UniElement)
            view_view_view_view_view_text.appendChild(view_view_view_view_text as UniElement)
            view_view_view_view_view_text.appendChild(p.createTextElement(false) as UniElement)
            view_view_view_view.appendChild(view_view_view_view_view_text as UniElement)
            view_text_text.appendChild(view_view_view_view as UniElement)
            view_view_view_text.appendChild(view_text_text as UniElement)
            return view_view_view_text as UniElement
        }
        , true)
        // Walking from root R with childElement and nextElement, the locals reach these nodes:
        // view is A, view_view is T1, view_view_view_text is B, view_text_text is T2,
        // view_view_text is G, view_text is T3, view_view1 is T4, view_view_view_view is F,
        // view_view_view_view_view is T5 and view_view_view_view1 is T6.
        val invoke = _component_view()
        val view = io.dcloud.uniappxv.vue.childElement(invoke)
        val view_view = io.dcloud.uniappxv.vue.childElement(io.dcloud.uniappxv.vue.childElement(view))
        val view_view_view_text = io.dcloud.uniappxv.vue.nextElement(view)
        val view_text_text = io.dcloud.uniappxv.vue.nextElement(io.dcloud.uniappxv.vue.childElement(io.dcloud.uniappxv.vue.childElement(view_view_view_text)))
        val view_view_text = io.dcloud.uniappxv.vue.childElement(io.dcloud.uniappxv.vue.nextElement(view_view_view_text))
        val view_text = io.dcloud.uniappxv.vue.childElement(view_view_text)
        val view_view1 = io.dcloud.uniappxv.vue.nextElement(view_text)
        val view_view_view_view = io.dcloud.uniappxv.vue.childElement(io.dcloud.uniappxv.vue.childElement(io.dcloud.uniappxv.vue.nextElement(view_view_text)))
        val view_view_view_view_view = io.dcloud.uniappxv.vue.childElement(view_view_view_view)
        val view_view_view_view1 = io.dcloud.uniappxv.vue.nextElement(view_view_view_view)
        // The component held in a is created with A and 0 passed as the insertion state, and
        // calling get_a here tracks "a" for this render.
        io.dcloud.uniappxv.vue.setElementInsertionState(view, 0)
        io.dcloud.uniappxv.vue.createElementComponentWithFallback(_cache, _ctx.get_a(r))
        // Each text target is the first child of one of T1 to T6, taken in creation order, and the
        // effect below writes h, l, o, q, s and u into them in that same order.
        val row_view_text_text = io.dcloud.uniappxv.vue.childElement(view_view)
        val _component_text1 = io.dcloud.uniappxv.vue.childElement(view_text_text)
        val _component_text2 = io.dcloud.uniappxv.vue.childElement(view_text)
        val _component_text3 = io.dcloud.uniappxv.vue.childElement(view_view1)
        val _component_text4 = io.dcloud.uniappxv.vue.childElement(view_view_view_view_view)
        val _component_view1 = io.dcloud.uniappxv.vue.childElement(view_view_view_view1)
        // Text is written on the first run or when the matching dirty flag is set; otherwise the value is only read to keep it tracked.
        io.dcloud.uniappxv.vue.renderElementEffect(fun (isMounted: Boolean) {
            if (isMounted || (_ctx._flag0 and 128) != 0) {
                io.dcloud.uniappxv.vue.setElementText(row_view_text_text, _ctx.get_h(r))
            } else {
                _ctx.get_h(r)
            }
            if (isMounted || (_ctx._flag0 and 2048) != 0) {
                io.dcloud.uniappxv.vue.setElementText(_component_text1, _ctx.get_l(r))
            } else {
                _ctx.get_l(r)
            }
            // Example: if only "o" has been set since the last run, bit 16_384 is the only one
            // found, so just the child of T3 is rewritten, while the other five getters are still
            // called and stay tracked.
            if (isMounted || (_ctx._flag0 and 16_384) != 0) {
                io.dcloud.uniappxv.vue.setElementText(_component_text2, _ctx.get_o(r))
            } else {
                _ctx.get_o(r)
            }
            if (isMounted || (_ctx._flag0 and 65_536) != 0) {
                io.dcloud.uniappxv.vue.setElementText(_component_text3, _ctx.get_q(r))
            } else {
                _ctx.get_q(r)
            }
            if (isMounted || (_ctx._flag0 and 262_144) != 0) {
                io.dcloud.uniappxv.vue.setElementText(_component_text4, _ctx.get_s(r))
            } else {
                _ctx.get_s(r)
            }
            if (isMounted || (_ctx._flag0 and 1_048_576) != 0) {
                io.dcloud.uniappxv.vue.setElementText(_component_view1, _ctx.get_u(r))
            } else {
                _ctx.get_u(r)
            }
        }
        )
        return invoke
    }
    override fun _renderNativeView(): Any? {
        val _ctx = this
        val _cache = this._page
        val r = __nativeViewVueReactivity
        // Returns, as one flat 17-entry array, the same kinds of node in the order the element
        // path creates them. Only index 0, the root, follows _flatten, and it is what this method
        // finally returns.
        val _component_view = io.dcloud.uniappxv.vue.nativeViewFactory(_cache, fun (p): Array<UniNativeBaseView?> {
            val view_view_view_text = p.createNativeView(_ctx._flatten != 0 && _ctx._flatten == 1)
            val view_view_view = p.createNativeView(false)
            val view_view = p.createNativeView(false)
            val text = p.createNativeTextView(false)
            return arrayOf(
                view_view_view_text, view_view_view, view_view, text, p.createNativeView(false), p.createNativeView(false), p.createNativeView(false), p.createNativeTextView(false), p.createNativeView(false), p.createNativeView(false), p.createNativeTextView(false), p.createNativeTextView(false), p.createNativeView(false), p.createNativeView(false), p.createNativeView(false), p.createNativeTextView(false),
                p.createNativeTextView(false),
            )
        }
        , true)
        val invoke = _component_view()
        val view_view_view_text = invoke[0]
        val view = invoke[1]
        val view_view = invoke[2]
        val row_view_text_text = invoke[3]
        val view_text_text = invoke[4]
        val view_text = invoke[5]
        val text = invoke[6]
        val view_view1 = invoke[7]
        val view_view_view_view = invoke[8]
        val view_view_view_view_view = invoke[9]
        val view_view_view_view_view_text = invoke[10]
        val view_view_view_view_text = invoke[11]
        val view_status_bar = invoke[12]
        val _component_text1 = invoke[13]
        val _component_text2 = invoke[14]
        val _component_view1 = invoke[15]
        val _component_text3 = invoke[16]
        // A change of "a" is tracked here too.
        io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback(_cache, _ctx.get_a(r))
        // The six text views, in the element path's order (indices 3, 7, 10, 11, 15 and 16), show
        // h, l, o, q, s and u, written and tracked as in the element path's effect.
        io.dcloud.uniappxv.vue.renderNativeViewEffect(fun (isMounted: Boolean) {
            // Each !! throws a NullPointerException if a write is reached while its array slot is
            // null. The string goes in through the "value" attribute, not a text setter.
            if (isMounted || (_ctx._flag0 and 128) != 0) {
                row_view_text_text!!.setAnyAttribute("value", _ctx.get_h(r))
            } else {
                _ctx.get_h(r)
            }
            if (isMounted || (_ctx._flag0 and 2048) != 0) {
                view_view1!!.setAnyAttribute("value", _ctx.get_l(r))
            } else {
                _ctx.get_l(r)
            }
            if (isMounted || (_ctx._flag0 and 16_384) != 0) {
                view_view_view_view_view_text!!.setAnyAttribute("value", _ctx.get_o(r))
            } else {
                _ctx.get_o(r)
            }
            if (isMounted || (_ctx._flag0 and 65_536) != 0) {
                view_view_view_view_text!!.setAnyAttribute("value", _ctx.get_q(r))
            } else {
                _ctx.get_q(r)
            }
            if (isMounted || (_ctx._flag0 and 262_144) != 0) {
                _component_view1!!.setAnyAttribute("value", _ctx.get_s(r))
            } else {
                _ctx.get_s(r)
            }
            if (isMounted || (_ctx._flag0 and 1_048_576) != 0) {
                _component_text3!!.setAnyAttribute("value", _ctx.get_u(r))
            } else {
                _ctx.get_u(r)
            }
        }
        )
        // Only the root at index 0 is returned; the other entries are reached only through the
        // locals bound above.
        return view_view_view_text
    }
}
