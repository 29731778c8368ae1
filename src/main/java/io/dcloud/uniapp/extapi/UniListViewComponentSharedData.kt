/*
 * Holds the props of a list-view component as plain fields and pushes them onto a native scroll
 * view. Values arrive through _setData, which stores the value, queues jobs for the key and sets a
 * bit in _flag0. The get_ methods record a reactive read before returning a field.
 * _renderKotlinElement builds a scroll-view element tagged list-view with three child views and
 * places the header, default, footer and refresher slots into it. _renderNativeView builds a
 * native scroll view plus four plain native views and runs an effect that copies each field to a
 * scroll-view setter, using the _flag0 bits from _setData to pick which setters run on a later
 * pass.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.*
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

/**
 * Extends UniSharedDataComponent, whose _page, _flag0, _queueJobs and reactivity objects are used
 * below; the constructor passes scope and options straight to the superclass.
 */
class UniListViewComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options)

    /**
     * Returns a fixed .uvue path string; nothing in this class reads it.
     */
    override fun get_filename(): String = "uni_modules/uni-list-view/components/list-view/list-view.uvue"

    /**
     * Each field below is read through its matching get_ method and written only through the
     * same-named key in _setData; its initial value holds until that key arrives.
     */
    var a: Number = 0
    var b: Boolean = false
    var c: Boolean = false
    /**
     * d, p and r are Int rather than Number, so _setData casts their values with as Int, and a
     * Double or Long passed for these keys throws ClassCastException.
     */
    var d: Int = 0
    var e: Boolean = false
    var f: Boolean = false
    var g: Number = 0
    var h: Number = 0
    var i: Number = 0
    /**
     * j is the only String field and is passed unchanged to scrollIntoView.
     */
    var j: String = ""
    var k: Boolean = false
    var l: Number = 0
    var m: Number = 0
    /**
     * n is converted with toInt() before refresherBackground, so any fraction is dropped: a value
     * of 3.7 is applied as 3.
     */
    var n: Number = 0
    var o: Boolean = false
    var p: Int = 0
    var r: Int = 0
    var s: Boolean = false

    /**
     * Registers a GET of key "a" on this object before returning, so an effect that calls it
     * re-runs when "a" is triggered; every get_ method below follows the same pattern with its own
     * key.
     */
    fun get_a(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }

    fun get_c(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }

    fun get_d(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }

    fun get_e(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }

    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f")
        return f
    }

    fun get_g(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }

    fun get_h(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }

    fun get_i(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "i")
        return i
    }

    fun get_j(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }

    fun get_k(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }

    fun get_l(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }

    fun get_m(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }

    fun get_n(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }

    fun get_o(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "o")
        return o
    }

    fun get_p(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "p")
        return p
    }

    /**
     * The parameter r shadows the field r, so the field must be reached through this.r.
     */
    fun get_r(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "r")
        return this.r
    }

    fun get_s(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "s")
        return s
    }

    // Each key marks its own dirty bit in _flag0 so the native view effect re-applies only changed props.
    override fun _setData(key: String, value: Any?) {
        // Unknown keys fall into the empty else branch and are ignored; each known key casts
        // first, so a null or wrongly typed value throws before the field changes or any job is
        // queued.
        when (key) {
            "a" -> {
                a = value as Number
                _queueJobs("a")
                // OR keeps bits set by earlier keys: after setting "a" then "c", _flag0 holds 1 or
                // 4 = 5, so both scrollTop and scrollWithAnimation run on the next effect pass.
                _flag0 = _flag0 or 1
            }
            "b" -> {
                b = value as Boolean
                _queueJobs("b")
                _flag0 = _flag0 or 2
            }
            "c" -> {
                c = value as Boolean
                _queueJobs("c")
                _flag0 = _flag0 or 4
            }
            "d" -> {
                d = value as Int
                _queueJobs("d")
                _flag0 = _flag0 or 8
            }
            "e" -> {
                e = value as Boolean
                _queueJobs("e")
                _flag0 = _flag0 or 0x10
            }
            "f" -> {
                f = value as Boolean
                _queueJobs("f")
                _flag0 = _flag0 or 0x20
            }
            "g" -> {
                g = value as Number
                _queueJobs("g")
                _flag0 = _flag0 or 0x40
            }
            "h" -> {
                h = value as Number
                _queueJobs("h")
                _flag0 = _flag0 or 0x80
            }
            "i" -> {
                i = value as Number
                _queueJobs("i")
                _flag0 = _flag0 or 0x100
            }
            "j" -> {
                j = value as String
                _queueJobs("j")
                _flag0 = _flag0 or 0x200
            }
            "k" -> {
                k = value as Boolean
                _queueJobs("k")
                _flag0 = _flag0 or 0x400
            }
            "l" -> {
                l = value as Number
                _queueJobs("l")
                _flag0 = _flag0 or 0x800
            }
            "m" -> {
                m = value as Number
                _queueJobs("m")
                _flag0 = _flag0 or 0x1000
            }
            "n" -> {
                n = value as Number
                _queueJobs("n")
                _flag0 = _flag0 or 0x2000
            }
            "o" -> {
                o = value as Boolean
                _queueJobs("o")
                _flag0 = _flag0 or 0x4000
            }
            "p" -> {
                p = value as Int
                _queueJobs("p")
                _flag0 = _flag0 or 0x8000
            }
            "r" -> {
                r = value as Int
                _queueJobs("r")
                // Bit 0x10000 is not used by any key, so "r" takes 0x20000 and "s" 0x40000; the
                // effect tests these same values, and both places must change together.
                _flag0 = _flag0 or 0x20000
            }
            "s" -> {
                s = value as Boolean
                _queueJobs("s")
                _flag0 = _flag0 or 0x40000
            }
            else -> {
            }
        }
    }

    /**
     * Builds the element tree through elementFactory, then walks the children to find each slot
     * position and mounts the four named slots.
     */
    override fun _renderKotlinElement(): Any? {
        val pageThis = _page
        val elementReactivity = __elementVueReactivity
        // The factory builds a scroll-view root with three children in order: a view, a view
        // wrapping one inner view, and a view.
        val elementFactory = elementFactory(pageThis, fun(pageThis: UniPage): UniElement {
            val element = pageThis.createScrollViewElement()
            element.customTagName = "list-view"
            val elementViewElement = pageThis.createViewElement(false)
            element.appendChild(elementViewElement)
            val elementViewElement2 = pageThis.createViewElement(false)
            val elementViewElement3 = pageThis.createViewElement(false)
            elementViewElement2.appendChild(elementViewElement3)
            element.appendChild(elementViewElement2)
            val elementViewElement4 = pageThis.createViewElement(false)
            element.appendChild(elementViewElement4)
            return element
        }, true)
        // childElement returns the first child and nextElement the next sibling, so these steps
        // reach the first view, the second view, its inner view and the third view.
        val element = elementFactory() as UniElement
        val elementChildElement = childElement(element)
        val elementElement = nextElement(elementChildElement)
        val elementChildElement2 = childElement(elementElement)
        val elementElement2 = nextElement(elementElement)
        // Each setElementInsertionState precedes the createElementSlot it targets, so header goes
        // into the first view, default into the second, footer into the third, and refresher
        // directly into the scroll-view root; swapping the order would mount a slot at the wrong
        // position.
        setElementInsertionState(elementChildElement, null)
        createElementSlot(pageThis, "header", null)
        setElementInsertionState(elementElement, null)
        createElementSlot(pageThis, "default", null)
        setElementInsertionState(elementElement2, null)
        createElementSlot(pageThis, "footer", null)
        setElementInsertionState(element, null)
        createElementSlot(pageThis, "refresher", null)
        return element
    }

    override fun _renderNativeView(): Any? {
        val pageThis = _page
        val nativeViewReactivity = __nativeViewVueReactivity
        // Array order matters: index 0 is the scroll view built with UniNativeScrollViewOptions(1,
        // false) and indices 1 to 4 are plain native views; every cast in the effect assumes index
        // 0 is a UniNativeScrollView.
        val nativeViewFactory = nativeViewFactory(pageThis, fun(pageThis: UniPage): Array<UniNativeBaseView> {
            return arrayOf(
                pageThis.createNativeScrollView(UniNativeScrollViewOptions(1, false)),
                pageThis.createNativeView(false),
                pageThis.createNativeView(false),
                pageThis.createNativeView(false),
                pageThis.createNativeView(false)
            )
        }, true)
        // Unchecked cast of the factory result; a factory returning anything else would fail here
        // rather than inside the effect.
        val nativeViewAll = nativeViewFactory() as Array<UniNativeBaseView>
        val nativeViewAll2 = nativeViewAll
        val nativeViewAll2_0: UniNativeBaseView = nativeViewAll2[0]
        val nativeViewAll2_1: UniNativeBaseView = nativeViewAll2[1]
        val nativeViewAll2_2: UniNativeBaseView = nativeViewAll2[2]
        val nativeViewAll2_3: UniNativeBaseView = nativeViewAll2[3]
        val nativeViewAll2_4: UniNativeBaseView = nativeViewAll2[4]
        // On the first run (or when a prop's dirty bit is set) the value is applied to the scroll view;
        // otherwise it is only read so the effect keeps tracking it.
        renderNativeViewEffect(fun(await1: Boolean) {
            // With _flag0 = 0x41 on a later pass, only scrollTop and upperThreshold are reapplied,
            // while the other sixteen props are merely read.
            if (await1 || 0 != (_flag0 and 1)) {
                val this_ = nativeViewAll2_0 as UniNativeScrollView
                this_.scrollTop(get_a(nativeViewReactivity))
            } else {
                // Reading without applying keeps "a" registered as a dependency of the effect;
                // dropping this read would stop later changes to "a" from re-running it.
                get_a(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 2)) {
                val this_2 = nativeViewAll2_0 as UniNativeScrollView
                this_2.showScrollbar(get_b(nativeViewReactivity))
            } else {
                get_b(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 4)) {
                val this_3 = nativeViewAll2_0 as UniNativeScrollView
                this_3.scrollWithAnimation(get_c(nativeViewReactivity))
            } else {
                get_c(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 8)) {
                val this_4 = nativeViewAll2_0 as UniNativeScrollView
                this_4.type(get_d(nativeViewReactivity))
            } else {
                get_d(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x10)) {
                val this_5 = nativeViewAll2_0 as UniNativeScrollView
                this_5.bounces(get_e(nativeViewReactivity))
            } else {
                get_e(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x20)) {
                val this_6 = nativeViewAll2_0 as UniNativeScrollView
                this_6.androidOverScroll(get_f(nativeViewReactivity))
            } else {
                get_f(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x40)) {
                val this_7 = nativeViewAll2_0 as UniNativeScrollView
                this_7.upperThreshold(get_g(nativeViewReactivity))
            } else {
                get_g(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x80)) {
                val this_8 = nativeViewAll2_0 as UniNativeScrollView
                this_8.lowerThreshold(get_h(nativeViewReactivity))
            } else {
                get_h(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x100)) {
                val this_9 = nativeViewAll2_0 as UniNativeScrollView
                this_9.scrollLeft(get_i(nativeViewReactivity))
            } else {
                get_i(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x200)) {
                val this_10 = nativeViewAll2_0 as UniNativeScrollView
                this_10.scrollIntoView(get_j(nativeViewReactivity))
            } else {
                get_j(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x400)) {
                val this_11 = nativeViewAll2_0 as UniNativeScrollView
                this_11.refresherEnabled(get_k(nativeViewReactivity))
            } else {
                get_k(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x800)) {
                val this_12 = nativeViewAll2_0 as UniNativeScrollView
                this_12.refresherThreshold(get_l(nativeViewReactivity))
            } else {
                get_l(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x1000)) {
                val this_13 = nativeViewAll2_0 as UniNativeScrollView
                this_13.refresherMaxDragDistance(get_m(nativeViewReactivity))
            } else {
                get_m(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x2000)) {
                val this_14 = nativeViewAll2_0 as UniNativeScrollView
                // refresherBackground takes an Int, so the Number from get_n is truncated by
                // toInt() before it is applied.
                this_14.refresherBackground(get_n(nativeViewReactivity).toInt())
            } else {
                get_n(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x4000)) {
                val this_15 = nativeViewAll2_0 as UniNativeScrollView
                this_15.refresherTriggered(get_o(nativeViewReactivity))
            } else {
                get_o(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x8000)) {
                val this_16 = nativeViewAll2_0 as UniNativeScrollView
                // associativeContainer receives the Int field p directly, with no conversion.
                this_16.associativeContainer(get_p(nativeViewReactivity))
            } else {
                get_p(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x20000)) {
                val this_17 = nativeViewAll2_0 as UniNativeScrollView
                // This check uses 0x20000, matching the bit _setData sets for "r".
                this_17.refresherDefaultStyle(get_r(nativeViewReactivity))
            } else {
                get_r(nativeViewReactivity)
            }
            if (await1 || 0 != (_flag0 and 0x40000)) {
                val this_18 = nativeViewAll2_0 as UniNativeScrollView
                this_18.androidFastScroll(get_s(nativeViewReactivity))
            } else {
                get_s(nativeViewReactivity)
            }
        })
        // Native slots are created in the same order as the element slots but with no
        // insertion-state call before each, and only after the effect has been registered.
        createNativeViewSlot(pageThis, "header", null)
        createNativeViewSlot(pageThis, "default", null)
        createNativeViewSlot(pageThis, "footer", null)
        createNativeViewSlot(pageThis, "refresher", null)
        // Returns the scroll view at index 0, the view every setter in the effect targets.
        return nativeViewAll2_0
    }
}
