/*
 * Holds the shared data of a rich-text component and renders it either as a container that hosts
 * component b or as a rich-text native view. Six fields are written by key through _setData, which
 * stores the value, queues the jobs watching that key and sets the key's bit in flag0. The get_
 * accessors report each read to a VueReactivity tracker before returning the field. The two render
 * methods build elements or native views directly, and both pick a branch by field a. In the
 * rich-text branch, an effect pushes e, g, h and i to the view: all four on a deep run, otherwise
 * only those whose flag0 bit is set.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vapor.RenderEffectSchedulerJobType
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread

class UniRichTextComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    /**
     * The value returned by get_filename, the uvue source path of this component.
     */
    private val _filename = "uni_modules/uni-rich-text/components/rich-text/rich-text.uvue"
    override fun get_filename(): String {
        return _filename
    }
    /**
     * a picks the branch in both render methods. True builds the container with component b, and
     * false builds the rich-text view.
     */
    var a: Boolean = false
    var b: UniSharedDataComponent? = null
    var e: String = ""
    var g: Boolean = false
    var h: Number = 0
    var i: Number = 0
    /**
     * Each getter records a GET on this object under the same key that _setData passes to
     * _queueJobs, so a read made inside a condition or effect is tracked against that key.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    fun get_b(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "b")
        return this.b
    }
    fun get_e(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "e")
        return this.e
    }
    fun get_g(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "g")
        return this.g
    }
    fun get_h(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h")
        return this.h
    }
    fun get_i(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "i")
        return this.i
    }
    /**
     * Stores a value by key, queues the jobs that watch that key and sets the key's bit in flag0.
     * The render effects test bits 16, 64, 128 and 256 so that they push only changed
     * values. Unknown keys are ignored. The casts throw if the value has another type, or if it is
     * null for a non-null field.
     */
    override fun _setData(key: String, value: Any?) {
        // Example: starting from flag0 0, _setData("e", text) and then _setData("h", 5) set bits
        // 16 and 128, giving flag0 144.
        when (key) {
            "a" -> {
                // Each case stores the field before queueing its jobs, so a queued job that reads
                // the field gets the new value.
                this.a = value as Boolean
                this._queueJobs("a")
                this.set_flag0(this.get_flag0() or 1)
            }
            "b" -> {
                // Only b's cast accepts null, so b can be cleared, while null for any other key
                // throws.
                this.b = value as UniSharedDataComponent?
                this._queueJobs("b")
                this.set_flag0(this.get_flag0() or 2)
                return
            }
            "e" -> {
                this.e = value as String
                this._queueJobs("e")
                this.set_flag0(this.get_flag0() or 16)
                return
            }
            "g" -> {
                this.g = value as Boolean
                this._queueJobs("g")
                this.set_flag0(this.get_flag0() or 64)
                return
            }
            "h" -> {
                this.h = value as Number
                this._queueJobs("h")
                this.set_flag0(this.get_flag0() or 128)
                return
            }
            "i" -> {
                this.i = value as Number
                this._queueJobs("i")
                this.set_flag0(this.get_flag0() or 256)
                return
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val cs: UniRichTextComponentSharedData = this
        val `$page` = cs.get_page()
        val `$r` = __elementVueReactivity
        // The element factory's argument is true when get_flatten() returns 0 or 1, and false for
        // any other value.
        val rt_nc = elementFactory(`$page`, fun(page: UniPage) = page.createViewElement(cs.get_flatten() == 0 || cs.get_flatten() == 1), true)
        val rt_nc2 = elementFactory(`$page`, fun(page: UniPage) = page.createRichTextNativeElement(), true)
        // The condition reads a through get_a, so the branch choice is tracked. True takes the
        // first builder (container plus b), and false takes the second (rich-text element).
        return createElementIf(`$page`, fun(): Boolean {
            return cs.get_a(`$r`)
        }
        , fun(): UniElement {
            val rt = rt_nc()
            // The insertion state is set to rt before the component for b is created. The result
            // of the fallback call is not kept, and only rt is returned.
            setElementInsertionState(rt, null)
            createElementComponentWithFallback(`$page`, cs.get_b(`$r`))
            return rt
        }
        , fun(): UniElement {
            val rt = rt_nc2()
            // The same properties as the native branch go to the element's native view. The effect
            // reads them on the DOM thread, as the element path's effects do; the view takes them on
            // the page's UI queue, as the element's views are inserted.
            renderElementEffect(fun(deep: Boolean) {
                // The cast throws if the element's native view is not a
                // UniNativeRichTextNativeView.
                val view = rt.getNativeView() as UniNativeRichTextNativeView
                // flag0 and all four values are read before runOnPage, so the page closure works
                // on one snapshot. All four getters run on every pass, so each key stays tracked
                // even when its bit is clear.
                val flag0 = cs.get_flag0()
                val e = cs.get_e(`$r`)
                val g = cs.get_g(`$r`)
                val h = cs.get_h(`$r`)
                val i = cs.get_i(`$r`)
                (`$page` as Page).runOnPage {
                    // With deep false and flag0 144, only html and selectionHandleColor are
                    // called, and userSelect and selectionBackgroundColor are skipped.
                    if (deep || (flag0 and 16) != 0) {
                        view.html(e)
                    }
                    if (deep || (flag0 and 64) != 0) {
                        view.userSelect(g)
                    }
                    if (deep || (flag0 and 128) != 0) {
                        // toInt truncates a fractional Number toward zero, so an h of 4.7 is
                        // passed as 4.
                        view.selectionHandleColor(h.toInt())
                    }
                    if (deep || (flag0 and 256) != 0) {
                        view.selectionBackgroundColor(i.toInt())
                    }
                }
            })
            return rt
        }
        )
    }
    override fun _renderNativeView(): Any? {
        val cs: UniRichTextComponentSharedData = this
        val `$page` = cs.get_page()
        val `$r` = __nativeViewVueReactivity
        // The flatten rule is the same as in the element path. Each factory returns a one-view
        // array, and the builders take index 0.
        val rt_nc = nativeViewFactory(`$page`, fun(page: UniPage) = arrayOf<UniNativeBaseView>(
        page.createNativeView(cs.get_flatten() == 0 || cs.get_flatten() == 1)), true)
        val rt_nc2 = nativeViewFactory(`$page`, fun(page: UniPage) = arrayOf<UniNativeBaseView>(
        page.createNativeRichTextNativeView()), true)
        // This path branches on a as the element path does. Here the effect calls the view setters
        // directly, with no runOnPage step.
        return createNativeViewIf(`$page`, fun(): Boolean {
            return cs.get_a(`$r`)
        }
        , fun(): UniNativeBaseView {
            val rt = rt_nc()[0]!!
            // The result of createNativeViewComponentWithFallback is discarded, and only the
            // container view rt is returned.
            createNativeViewComponentWithFallback(`$page`, cs.get_b(`$r`))
            return rt
        }
        , fun(): UniNativeBaseView {
            val rt = rt_nc2()[0]!!
            // Unlike the element path, this effect reads flag0 again before each test and casts rt
            // at each setter call.
            renderNativeViewEffect(fun(deep: Boolean) {
                // Unchanged values are still read so the effect keeps tracking them
                if (deep || (cs.get_flag0() and 16) != 0) {
                    (rt as UniNativeRichTextNativeView).html(cs.get_e(`$r`))
                } else {
                    cs.get_e(`$r`)
                }
                if (deep || (cs.get_flag0() and 64) != 0) {
                    (rt as UniNativeRichTextNativeView).userSelect(cs.get_g(`$r`))
                } else {
                    cs.get_g(`$r`)
                }
                // A non-deep run with flag0 128 calls only selectionHandleColor, but the e, g and
                // i getters still run in the else branches.
                if (deep || (cs.get_flag0() and 128) != 0) {
                    (rt as UniNativeRichTextNativeView).selectionHandleColor(cs.get_h(`$r`).toInt())
                } else {
                    cs.get_h(`$r`)
                }
                if (deep || (cs.get_flag0() and 256) != 0) {
                    (rt as UniNativeRichTextNativeView).selectionBackgroundColor(cs.get_i(`$r`).toInt())
                } else {
                    cs.get_i(`$r`)
                }
            }
            )
            return rt
        }
        )
    }
}
