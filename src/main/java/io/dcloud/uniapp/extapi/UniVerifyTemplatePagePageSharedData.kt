/*
 * Holds the reactive data of a verify template page and builds its view in two forms: a Kotlin
 * element tree and a flat set of native views. Values arrive through _setData, which stores the
 * value, queues jobs for that key and sets one bit in _flag0. Render effects read fields through
 * the get_ methods, which call track so the effect re-runs later, and they rewrite only outputs
 * whose bit is set. Components a and c are mounted with fallbacks in both render paths, and a
 * receives slot content. The element path writes texts j, l, m and n, while the native path writes
 * the image source k.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts._uM

class UniVerifyTemplatePagePageSharedData(scope: Any, options: UniSharedDataComponentOptions) : UniSharedDataPage(scope, options) {
    /**
     * Component inserted into the row with the image, number text and slogan text; in the element
     * path its default slot shows b.
     */
    var a: UniSharedDataComponent? = null
    /**
     * Component inserted at position 0 of the privacy row.
     */
    var c: UniSharedDataComponent? = null
    /**
     * Source path returned by get_filename.
     */
    private val _filename = "uni_modules/uni-verify/pages/verifyTemplatePage/verifyTemplatePage.uvue"
    /**
     * String fields stay empty until _setData assigns them.
     */
    var b = ""
    var j = ""
    var k = ""
    var l = ""
    var m = ""
    var n = ""
    override fun get_filename(): String {
        return _filename;
    }
    /**
     * Each getter calls track with its own key before returning, so a render effect that calls it
     * depends on that key; reading the field directly records no dependency.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    fun get_b(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }
    fun get_c(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    fun get_j(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }
    fun get_k(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }
    fun get_l(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }
    fun get_m(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }
    fun get_n(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }
    // Each key marks its own change bit in _flag0 so render effects know what to refresh
    override fun _setData(key: String, value: Any?) {
        // A value of the wrong type throws ClassCastException, and null fails for the String keys
        // b to n, while a and c accept null. Unknown keys change nothing. Bits: a=1, b=2, c=4,
        // j=0x200, k=0x400, l=0x800, m=0x1000, n=0x2000; setting b and then l leaves 0x2 or 0x800
        // = 0x802 in _flag0.
        when(key){
            "a" -> { a = value as UniSharedDataComponent?; _queueJobs("a"); this.set_flag0(this.get_flag0().or(1)); }
            "b" -> { b = value as String; _queueJobs("b"); this.set_flag0(this.get_flag0().or(2)); }
            "c" -> { c = value as UniSharedDataComponent?; _queueJobs("c"); this.set_flag0(this.get_flag0().or(4)); }
            "j" -> { j = value as String; _queueJobs("j"); this.set_flag0(this.get_flag0().or(0x200)); }
            "k" -> { k = value as String; _queueJobs("k"); this.set_flag0(this.get_flag0().or(0x400)); }
            "l" -> { l = value as String; _queueJobs("l"); this.set_flag0(this.get_flag0().or(0x800)); }
            "m" -> { m = value as String; _queueJobs("m"); this.set_flag0(this.get_flag0().or(0x1000)); }
            "n" -> { n = value as String; _queueJobs("n"); this.set_flag0(this.get_flag0().or(0x2000)); }
        }
    }
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        // Only the pair fid 1, eid 10 gets a text layout, filled with a fixed string; every other
        // pair is ignored.
        if (fid == 1 && eid == 10) {
            get_page().createTextLayout(nodeId).setText("登录即同意")
        }
    }
    override fun _renderKotlinElement(): Any? {
        val page = get_page()
        val r = __elementVueReactivity
        // Builds the static tree: a content view holds one wrapper with three rows, namely a
        // single text, an image followed by the number and slogan texts, and a text followed by
        // the privacy text.
        fun factory(page: UniPage): UniElement {
            // The root flattens only when get_flatten() is exactly 1; 0 or any other value gives
            // false.
            val element = page.createViewElement(if (get_flatten() != 0) { get_flatten() == 1 } else { false })
            val element_0 = page.createViewElement(false)
            element_0.setId("uni-verify-id-page-content")
            val element_1 = page.createViewElement(false)
            val element_2 = page.createViewElement(false)
            element_2.appendChild(page.createTextElement(false))
            element_1.appendChild(element_2)
            val element_3 = page.createViewElement(false)
            element_3.appendChild(page.createImageElement(false))
            val element_4 = page.createTextElement(false)
            element_4.setId("uni-verify-id-number-text")
            element_3.appendChild(element_4)
            val element_5 = page.createTextElement(false)
            element_5.setId("uni-verify-id-slogan-text")
            element_3.appendChild(element_5)
            element_1.appendChild(element_3)
            val element_6 = page.createViewElement(false)
            element_6.appendChild(page.createTextElement(false))
            val element_7 = page.createTextElement(false)
            element_7.setId("uni-verify-id-privacy-text")
            element_6.appendChild(element_7)
            element_1.appendChild(element_6)
            element_0.appendChild(element_1)
            element.appendChild(element_0)
            return element
        }
        val element = elementFactory(page, ::factory, true)()
        // Reaches nodes by position, so any change to the factory's nesting must be mirrored here:
        // three childElement steps from the root land on the first row.
        val element_1 = childElement(childElement(childElement(element)))
        val element_2 = childElement(element_1)
        // element_3 is the image row, element_4 skips the image to reach the number text,
        // element_5 is the slogan text and element_6 is the privacy row.
        val element_3 = nextElement(element_1)
        val element_4 = nextElement(childElement(element_3))
        val element_5 = nextElement(element_4)
        val element_6 = nextElement(element_3)
        val element_7 = nextElement(childElement(element_6))
        // Sets element_3 as the parent for the component created next, with a null position.
        setElementInsertionState(element_3, null)
        createElementComponentWithFallback(page, get_a(r), null, _uM("default" to fun(): Any? {
            val text = page.createTextNode()
            renderElementEffect({ given0 ->
                if (given0 || get_flag0().and(2) != 0) {
                    setElementText(text, get_b(r))
                } else {
                    // Still reads b when nothing is rewritten, so the effect keeps tracking it.
                    get_b(r)
                }
                return@renderElementEffect
            })
            return text
        }))
        // Component c goes into the privacy row at position 0.
        setElementInsertionState(element_6, 0)
        createElementComponentWithFallback(page, get_c(r))
        // Targets are the first children of the first row's text, the number text, the slogan text
        // and the privacy text.
        val element_8 = childElement(element_2)
        val element_9 = childElement(element_4)
        val element_10 = childElement(element_5)
        val element_11 = childElement(element_7)
        // On the first run every text is set; afterwards only those whose change bit is set
        renderElementEffect({ given0 ->
            if (given0 || get_flag0().and(512) != 0) {
                setElementText(element_8, get_j(r))
            } else {
                get_j(r)
            }
            if (given0 || get_flag0().and(2048) != 0) {
                setElementText(element_9, get_l(r))
            } else {
                get_l(r)
            }
            if (given0 || get_flag0().and(4096) != 0) {
                setElementText(element_10, get_m(r))
            } else {
                get_m(r)
            }
            if (given0 || get_flag0().and(8192) != 0) {
                setElementText(element_11, get_n(r))
            } else {
                get_n(r)
            }
            return@renderElementEffect
        })
        return element
    }
    override fun _renderNativeView(): Any? {
        val page = get_page()
        val r = __nativeViewVueReactivity
        fun factory(page: UniPage): Array<UniNativeBaseView> {
            // Same flatten rule as the element root: true only when get_flatten() is 1.
            val nativeView = page.createNativeView(if (get_flatten() != 0) { get_flatten() == 1 } else { false })
            val nativeView_0 = page.createNativeView(false)
            val nativeView_1 = page.createNativeView(false)
            val nativeView_2 = page.createNativeView(false)
            val nativeTextView = page.createNativeTextView(false)
            val nativeView_3 = page.createNativeView(false)
            val nativeImageView = page.createNativeImageView(false)
            val nativeTextView_0 = page.createNativeTextView(false)
            val nativeTextView_1 = page.createNativeTextView(false)
            val nativeView_4 = page.createNativeView(false)
            val nativeTextView_2 = page.createNativeTextView(false)
            val nativeTextView_3 = page.createNativeTextView(false)
            // Array order must match the indexes read below; index 6 has to stay the image view
            // because it is cast to UniNativeImageView.
            return arrayOf(nativeView, nativeView_0, nativeView_1, nativeView_2, nativeTextView, nativeView_3, nativeImageView, nativeTextView_0, nativeTextView_1, nativeView_4, nativeTextView_2, nativeTextView_3)
        }
        // Calls createNativeViewSharedBlockVector each time the slot function runs.
        val blockVector = fun(): Any? {
            return createNativeViewSharedBlockVector()
        }
        val views = nativeViewFactory(page, ::factory, true)()
        val rootView = views[0]
        val view1 = views[1]
        val view2 = views[2]
        val view3 = views[3]
        val view4 = views[4]
        val view5 = views[5]
        val imageView = views[6]
        val view7 = views[7]
        val view8 = views[8]
        val view9 = views[9]
        val view10 = views[10]
        val view11 = views[11]
        // Sets the image source from k on the first run or when bit 1024 is set; otherwise it
        // reads k only to keep the dependency.
        renderNativeViewEffect({ given0 ->
            if (given0 || get_flag0().and(1024) != 0) {
                (imageView as UniNativeImageView).src(get_k(r))
            } else {
                get_k(r)
            }
            return@renderNativeViewEffect
        })
        // In this path a's default slot is the shared block vector, not a text bound to b.
        createNativeViewComponentWithFallback(page, get_a(r), null, _uM("default" to fun(): Any? {
            return blockVector()
        }))
        createNativeViewComponentWithFallback(page, get_c(r))
        // Only the root is returned; the other views are reached through the array.
        return rootView
    }
}
