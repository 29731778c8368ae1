/*
 * Holds a waterflow component's state as single-letter fields and applies it to a platform scroll
 * view. Values arrive through _setData by key. Each branch stores the value, queues jobs for that
 * key and sets the key's own bit in _flag0. Every getter reports a read to the given VueReactivity
 * before returning, so the render effect that reads it stays tied to that key. The effect in
 * _renderNativeView calls the matching scroll view setter for each key whose bit is set, or for
 * all keys when forced; otherwise it only reads the value. _renderKotlinElement builds an element
 * tree instead, with the same three named slots.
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
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState

/**
 * Shared-data class for one component within a page scope; its fields are written by _setData and
 * read by the get_ methods and the render effect.
 */
class UniWaterflowComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    /**
     * Returns the template path of the component this data belongs to, as a fixed string.
     */
    override fun get_filename(): String = "uni_modules/uni-waterflow/components/waterflow/waterflow.uvue";
    /**
     * Numeric and Int fields start at 0 and Boolean fields at false until _setData overwrites
     * them; a forced effect run pushes these defaults to the scroll view.
     */
    var a: Number = 0;
    var b: Boolean = false;
    var c: Boolean = false;
    var d: Int = 0;
    var e: Boolean = false;
    var f: Boolean = false;
    var g: Number = 0;
    var h: Number = 0;
    var i: Number = 0;
    var j: String = "";
    var k: Boolean = false;
    var l: Number = 0;
    var m: Number = 0;
    var n: Number = 0;
    var o: Boolean = false;
    var p: Int = 0;
    var r: Int = 0;
    var s: Boolean = false;
    /**
     * Every getter follows the same two steps: it reports a GET of its own key to the reactivity
     * object, then returns the current field, so a caller that reads through a getter records the
     * key even when it does not apply the value.
     */
    fun `get_a`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "a");
        return a;
    }
    fun `get_b`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b");
        return b;
    }
    fun `get_c`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c");
        return c;
    }
    fun `get_d`(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "d");
        return d;
    }
    fun `get_e`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e");
        return e;
    }
    fun `get_f`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f");
        return f;
    }
    fun `get_g`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "g");
        return g;
    }
    fun `get_h`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h");
        return h;
    }
    fun `get_i`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "i");
        return i;
    }
    fun `get_j`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "j");
        return j;
    }
    fun `get_k`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "k");
        return k;
    }
    fun `get_l`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "l");
        return l;
    }
    fun `get_m`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "m");
        return m;
    }
    fun `get_n`(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "n");
        return n;
    }
    fun `get_o`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "o");
        return o;
    }
    fun `get_p`(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "p");
        return p;
    }
    fun `get_r`(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "r");
        // The parameter r shadows the field r, so this.r is needed to return the field rather than
        // the reactivity object.
        return this.r;
    }
    fun `get_s`(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "s");
        return s;
    }
    /**
     * Each branch casts the value to its field's type, which throws if the value is null or of
     * another type, then stores it, queues jobs for the key and ORs in the key's bit before
     * returning; an unknown key matches no branch and changes nothing.
     */
    override fun `_setData`(key: String, value: Any?) {
        if (key == "a") {
            this.a = (value as Number);
            this._queueJobs("a");
            // Bits double per key in declaration order: a is 1, b 2, c 4, d 8, e 0x10, up to p at
            // 0x8000; the effect tests the same values in decimal, e.g. e's 0x10 as 16.
            _flag0 = _flag0 or 1;
            return;
        }
        if (key == "b") {
            this.b = (value as Boolean);
            this._queueJobs("b");
            _flag0 = _flag0 or 2;
            return;
        }
        if (key == "c") {
            this.c = (value as Boolean);
            this._queueJobs("c");
            _flag0 = _flag0 or 4;
            return;
        }
        if (key == "d") {
            this.d = (value as Int);
            this._queueJobs("d");
            _flag0 = _flag0 or 8;
            return;
        }
        if (key == "e") {
            this.e = (value as Boolean);
            this._queueJobs("e");
            _flag0 = _flag0 or 0x10;
            return;
        }
        if (key == "f") {
            this.f = (value as Boolean);
            this._queueJobs("f");
            _flag0 = _flag0 or 0x20;
            return;
        }
        if (key == "g") {
            this.g = (value as Number);
            this._queueJobs("g");
            _flag0 = _flag0 or 0x40;
            return;
        }
        if (key == "h") {
            this.h = (value as Number);
            this._queueJobs("h");
            _flag0 = _flag0 or 0x80;
            return;
        }
        if (key == "i") {
            this.i = (value as Number);
            this._queueJobs("i");
            _flag0 = _flag0 or 0x100;
            return;
        }
        if (key == "j") {
            this.j = (value as String);
            this._queueJobs("j");
            _flag0 = _flag0 or 0x200;
            return;
        }
        if (key == "k") {
            this.k = (value as Boolean);
            this._queueJobs("k");
            _flag0 = _flag0 or 0x400;
            return;
        }
        if (key == "l") {
            this.l = (value as Number);
            this._queueJobs("l");
            _flag0 = _flag0 or 0x800;
            return;
        }
        if (key == "m") {
            this.m = (value as Number);
            this._queueJobs("m");
            _flag0 = _flag0 or 0x1000;
            return;
        }
        if (key == "n") {
            this.n = (value as Number);
            this._queueJobs("n");
            _flag0 = _flag0 or 0x2000;
            return;
        }
        if (key == "o") {
            this.o = (value as Boolean);
            this._queueJobs("o");
            _flag0 = _flag0 or 0x4000;
            return;
        }
        if (key == "p") {
            this.p = (value as Int);
            this._queueJobs("p");
            _flag0 = _flag0 or 0x8000;
            return;
        }
        // r and s use 0x20000 and 0x40000, which the effect tests as 131072 and 262144; no key
        // here sets 0x10000.
        if (key == "r") {
            this.r = (value as Int);
            this._queueJobs("r");
            _flag0 = _flag0 or 0x20000;
            return;
        }
        if (key == "s") {
            this.s = (value as Boolean);
            this._queueJobs("s");
            _flag0 = _flag0 or 0x40000;
            return;
        }
    }
    /**
     * Builds the element-tree form: one scroll element with the custom tag waterflow and a single
     * view child, then the default, refresher and load-more slots in that order.
     */
    override fun `_renderKotlinElement`(): Any? {
        val __page = this._page;
        __elementVueReactivity;
        // The factory receives a builder lambda, and its result is invoked right away and cast to
        // UniElement.
        val __ele = (elementFactory(__page, fun(__page: UniPage): UniElement {
            val __scrollElement = __page.createScrollViewElement();
            __scrollElement.setCustomTagName("waterflow");
            __scrollElement.appendChild(__page.createViewElement(false) as UniElement);
            return __scrollElement as UniElement;
        }, true)() as UniElement);
        childElement(__ele);
        // The insertion state carries index 0 before the default slot and null before the
        // refresher and load-more slots.
        setElementInsertionState(__ele, 0, false);
        createElementSlot(__page, "default", null);
        setElementInsertionState(__ele, null, false);
        createElementSlot(__page, "refresher", null);
        setElementInsertionState(__ele, null, false);
        createElementSlot(__page, "load-more", null);
        return __ele;
    }
    /**
     * Builds the native form: the factory yields a scroll view and a plain native view, a reactive
     * effect sets the scroll view's properties, the three slots are created, and only the scroll
     * view is returned.
     */
    override fun `_renderNativeView`(): Any? {
        val __page = this._page;
        val __reactive = __nativeViewVueReactivity;
        val __uniEle = (nativeViewFactory(__page, fun(__page: UniPage): Array<UniNativeBaseView> {
            return arrayOf(__page.createNativeScrollView(UniNativeScrollViewOptions(1, false)), __page.createNativeView(false));
        }, true)() as Array<UniNativeBaseView>);
        // Index 0 is the scroll view and index 1 the plain view, following the arrayOf order in
        // the factory lambda.
        val __scrollView = __uniEle[0];
        val __refresher = __uniEle[1];
        // For each key, the effect either calls the matching scroll view setter with the getter's
        // value, or, when not forced and the key's bit is clear, only calls the getter. Either
        // way, every key is read on every run.
        renderNativeViewEffect(fun(__force: Boolean){
            // Example: with _flag0 = 5 and __force false, 5 and 1 is 1, so scrollTop is applied; 5
            // and 2 is 0, so b is only read; 5 and 4 is 4, so scrollWithAnimation is applied.
            if (!__force && (_flag0 and 1) == 0) {
                get_a(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).scrollTop(get_a(__reactive));
            }
            if (!__force && (_flag0 and 2) == 0) {
                get_b(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).showScrollbar(get_b(__reactive));
            }
            if (!__force && (_flag0 and 4) == 0) {
                get_c(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).scrollWithAnimation(get_c(__reactive));
            }
            if (!__force && (_flag0 and 8) == 0) {
                get_d(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).type(get_d(__reactive));
            }
            if (!__force && (_flag0 and 16) == 0) {
                get_e(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).bounces(get_e(__reactive));
            }
            if (!__force && (_flag0 and 32) == 0) {
                get_f(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).androidOverScroll(get_f(__reactive));
            }
            // g and h are passed to upperThreshold and lowerThreshold as Numbers, with no
            // conversion.
            if (!__force && (_flag0 and 64) == 0) {
                get_g(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).upperThreshold(get_g(__reactive));
            }
            if (!__force && (_flag0 and 128) == 0) {
                get_h(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).lowerThreshold(get_h(__reactive));
            }
            if (!__force && (_flag0 and 256) == 0) {
                get_i(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).scrollLeft(get_i(__reactive));
            }
            // j is the only String field, and it goes to scrollIntoView as it stands.
            if (!__force && (_flag0 and 512) == 0) {
                get_j(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).scrollIntoView(get_j(__reactive));
            }
            if (!__force && (_flag0 and 1024) == 0) {
                get_k(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherEnabled(get_k(__reactive));
            }
            if (!__force && (_flag0 and 2048) == 0) {
                get_l(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherThreshold(get_l(__reactive));
            }
            if (!__force && (_flag0 and 4096) == 0) {
                get_m(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherMaxDragDistance(get_m(__reactive));
            }
            // n is stored as a Number, but refresherBackground is called with toInt(), so a
            // fractional value is truncated, e.g. 3.7 becomes 3.
            if (!__force && (_flag0 and 8192) == 0) {
                val _tmp_0 = get_n(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherBackground(get_n(__reactive).toInt());
            }
            if (!__force && (_flag0 and 16384) == 0) {
                val _tmp_1 = get_o(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherTriggered(get_o(__reactive));
            }
            // p and d are Int fields, cast as Int in _setData, so a Number of another boxed type
            // there throws before it reaches associativeContainer or type.
            if (!__force && (_flag0 and 32768) == 0) {
                get_p(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).associativeContainer(get_p(__reactive));
            }
            // 131072 is 0x20000, the bit _setData sets for key r.
            if (!__force && (_flag0 and 131072) == 0) {
                val _tmp_2 = get_r(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).refresherDefaultStyle(get_r(__reactive));
            }
            if (!__force && (_flag0 and 262144) == 0) {
                get_s(__reactive)
            } else {
                (__scrollView as UniNativeScrollView).androidFastScroll(get_s(__reactive));
            }
        });
        // Slots are created after the effect is registered, in the same default, refresher,
        // load-more order as in the element form.
        createNativeViewSlot(__page, "default", null);
        createNativeViewSlot(__page, "refresher", null);
        createNativeViewSlot(__page, "load-more", null);
        // The caller receives the scroll view itself rather than the two-view array, so the plain
        // view is not returned from here.
        return __scrollView;
    }
}
