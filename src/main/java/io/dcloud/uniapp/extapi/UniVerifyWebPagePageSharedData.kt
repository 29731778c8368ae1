/*
 * Backs a page with three reactive fields: a component `a` and two strings, `e` and `g`. Each
 * getter records a GET on its key with the given `VueReactivity` before returning the value.
 * `_setData` writes a field, queues that key's jobs and sets one bit in flag0.
 * `_renderKotlinElement` builds an element tree, creates component `a` and registers an effect
 * that writes `e` and `g` into two text children. `_renderNativeView` creates seven native views
 * and component `a`, but does not read `e` or `g`.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

class UniVerifyWebPagePageSharedData: UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions): super(scope, options)
    private val _filename: String = "uni_modules/uni-verify/pages/verifyWebPage/verifyWebPage.uvue"
    override fun get_filename(): String {
        return _filename
    }
    var a: UniSharedDataComponent? = null
    /**
     * Reading through this getter rather than the field registers "a" as a dependency, so work
     * queued by `_setData("a")` can reach whatever read it.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a");
        return a
    }
    var e: String = ""
    fun get_e(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "e");
        return e
    }
    var g: String = ""
    fun get_g(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "g");
        return g
    }
    // Stores the value, queues its watchers and marks the key dirty in the flag bits
    override fun `_setData`(key: String, value: Any?) {
        // Keys other than "a", "e" and "g" are ignored. The casts throw on a value of the wrong
        // type, and `e` and `g` do not accept null. Each key sets its own bit: a is 1, e is 16
        // (0x10) and g is 64 (0x40), the bits the render effect tests.
        when (key) {
            "a" -> {
                a = value as UniSharedDataComponent?
                _queueJobs("a")
                set_flag0(get_flag0() or 1)
            }
            "e" -> {
                e = value as String
                _queueJobs("e")
                set_flag0(get_flag0() or 16)
            }
            "g" -> {
                g = value as String
                _queueJobs("g")
                set_flag0(get_flag0() or 64)
            }
        }
    }
    override fun `_renderKotlinElement`(): Any? { 
        val __parent = get_page()
        val __r = __elementVueReactivity
        val _x_div = elementFactory(__parent, fun(__parent: UniPage): UniElement { 
            // The root flattens only when `get_flatten()` is exactly 1; 0, 2 or any other value
            // gives false.
            val _x_div = __parent.createViewElement(if (get_flatten() != 0) {
                get_flatten() == 1
            } else {
                false
            })
            val _x_div2 = __parent.createViewElement(false)
            val _x_div4 = __parent.createViewElement(false)
            val _x_div5 = __parent.createViewElement(false)
            _x_div5.appendChild(__parent.createTextElement(false) as UniElement)
            _x_div4.appendChild(_x_div5 as UniElement);
            val _x_div6 = __parent.createViewElement(false)
            _x_div6.appendChild(__parent.createTextElement(false) as UniElement)
            _x_div4.appendChild(_x_div6 as UniElement);
            _x_div2.appendChild(_x_div4 as UniElement);
            _x_div.appendChild(_x_div2 as UniElement);
            return _x_div as UniElement
        }, true)() as UniElement
        // From the root: `_c_div` is div2, `_c_wrap` is div5 (reached through div4), `_c_content`
        // is div5's text element, and `_c_log` is the text element inside div6, the sibling after
        // div5.
        val _c_div = childElement(_x_div)
        val _c_wrap = childElement(childElement(_c_div))
        val _c_content = childElement(_c_wrap)
        val _c_log = childElement(nextElement(_c_wrap))
        // The insertion state on `_c_div` is set immediately before component `a` is created, and
        // `get_a` also tracks "a" here.
        setElementInsertionState(_c_div, null)
        createElementComponentWithFallback(__parent, get_a(__r))
        val _c_content_children_0 = childElement(_c_content)
        val _c_log_children_0 = childElement(_c_log)
        // A forced run writes both texts. Otherwise a text is rewritten only when its bit is set;
        // with flag0 = 0x10, only the content text changes. The else branches still call the
        // getters so both keys stay tracked.
        renderElementEffect(fun(__force: Boolean){
            if (__force || get_flag0() and 0x10 != 0) {
                setElementText(_c_content_children_0, get_e(__r))
            } else {
                get_e(__r)
            }
            if (__force || get_flag0() and 0x40 != 0) {
                setElementText(_c_log_children_0, get_g(__r))
            } else {
                get_g(__r)
            }
        })
        return _x_div
    }
    override fun `_renderNativeView`(): Any? { 
        val __parent = get_page()
        val __r = __nativeViewVueReactivity
        // Index 0 is the root and is the only view whose flatten follows `get_flatten()`. Indices
        // 4 and 6 are text views, and the rest are plain views.
        val __views = nativeViewFactory(__parent, fun(__parent: UniPage): Array<UniNativeBaseView> { 
            return arrayOf(
                __parent.createNativeView(if (get_flatten() != 0) {
                    get_flatten() == 1
                }  else {
                    false
                }),
                __parent.createNativeView(false),
                __parent.createNativeView(false),
                __parent.createNativeView(false),
                __parent.createNativeTextView(false),
                __parent.createNativeView(false),
                __parent.createNativeTextView(false)
            )
        }, true)() as Array<UniNativeBaseView>
        val _x_div = __views[0]
        val _x_div2 = __views[1]
        val _x_div3 = __views[2]
        val _x_div5 = __views[3]
        val _x_div6 = __views[4]
        val _x_div8 = __views[5]
        val _x_div9 = __views[6]
        // On this path only `a` is read and mounted, and the first view is returned as the root.
        createNativeViewComponentWithFallback(__parent, get_a(__r))
        return _x_div
    }
}
