/*
 * Holds the reactive state of a page whose template path is returned by get_filename, and renders
 * it either as an element tree or as native views. Each state field has a getter that records the
 * read with a VueReactivity before returning it. _setData is the write path: it assigns the field,
 * queues jobs for the key and sets that key's bit in flag0. The render effects test those bits to
 * decide whether to rewrite a text, and createElementIf/createNativeViewIf re-evaluate their
 * conditions through the same tracked getters.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

/**
 * Every state field follows the same pattern: a plain var written by _setData and a get_ method
 * that must be used inside render code so the read is tracked.
 */
class UniUniModalPageSharedData(scope: Any, options: UniSharedDataComponentOptions): UniSharedDataPage(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-modal/pages/uniModal/uniModal.uvue"
    
    var a: Boolean = false
    /**
     * Calls track with GET and the key "a" before returning, so an effect or condition that read
     * the value through here is tied to that key; reading the field directly records nothing.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    var c: String = ""
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return this.c
    }
    var d: Boolean = false
    fun get_d(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "d")
        return this.d
    }
    /**
     * The only nullable field; it is passed to the component factories with fallback when the "d"
     * condition holds.
     */
    var e: UniSharedDataComponent? = null
    fun get_e(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "e")
        return this.e
    }
    var f: Boolean = false
    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f")
        return this.f
    }
    var h: String = ""
    fun get_h(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "h")
        return this.h
    }
    var i: Boolean = false
    fun get_i(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "i")
        return this.i
    }
    var m: String = ""
    fun get_m(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "m")
        return this.m
    }
    var n: Boolean = false
    fun get_n(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "n")
        return this.n
    }
    var y: String = ""
    fun get_y(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "y")
        return this.y
    }
    
    /**
     * Unknown keys match no branch and are ignored. Each branch sets one bit: a→0, c→2, d→3, e→4,
     * f→5, h→7, i→8, m→12, n→13, y→24. For example, writing "m" ORs 1 shl 12 = 4096 into flag0,
     * and that is the bit the "m" text effect checks.
     */
    override fun _setData(key: String, value: Any?) {
        when(key){
            "a" -> {
                // The unchecked cast throws if the value is not a Boolean, including when it is
                // null; the String branches behave the same way.
                this.a = value as Boolean
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 0))
            }
            "c" -> {
                this.c = value as String
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 2))
            }
            "d" -> {
                this.d = value as Boolean
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 3))
            }
            "e" -> {
                // Unlike the other keys, null is accepted here because the cast targets a nullable
                // type.
                this.e = value as UniSharedDataComponent?
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 4))
            }
            "f" -> {
                this.f = value as Boolean
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 5))
            }
            "h" -> {
                this.h = value as String
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 7))
            }
            "i" -> {
                this.i = value as Boolean
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 8))
            }
            "m" -> {
                this.m = value as String
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 12))
            }
            "n" -> {
                this.n = value as Boolean
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 13))
            }
            "y" -> {
                this.y = value as String
                this._queueJobs(key)
                // 1 shl 24 is 16777216, which still fits in a positive Int.
                this.set_flag0(this.get_flag0() or (1 shl 24))
            }
        }
    }
    /**
     * Only the pairs (0,0), (2,1) and (4,8) configure a layout. Any other eid under a matching fid
     * leaves the inner when and then the outer when, so nothing is created.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        when(fid){
            4 -> {
                when(eid){
                    8 -> {
                        this.get_page().createTextLayout(nodeId).setMaxLines(1)
                        return
                    }
                }
            }
            2 -> {
                when(eid){
                    1 -> {
                        this.get_page().createTextLayout(nodeId).setMaxLines(1)
                        return
                    }
                }
            }
            0 -> {
                when(eid){
                    0 -> {
                        // This pair is the only one allowed two lines; the other two are capped at
                        // one.
                        this.get_page().createTextLayout(nodeId).setMaxLines(2)
                        return
                    }
                }
            }
        }
    }
    
    /**
     * Builds a fixed fragment, locates anchor elements inside it, then attaches four conditional
     * blocks plus one always-present text effect. The factories declared first are only invoked
     * inside the branch lambdas, so their subtrees are built when a branch is taken.
     */
    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = __elementVueReactivity
        val _elText_0 = elementFactory(page, { targetPage ->
            return@elementFactory targetPage.createTextElement(false)
        })
        val _elScrollView_0 = elementFactory(page, { targetPage ->
            val scrollView = targetPage.createScrollViewElement()
            scrollView.appendChild(targetPage.createTextElement(false))
            return@elementFactory scrollView
        })
        val _elView_0 = elementFactory(page, { targetPage ->
            val view = targetPage.createViewElement(false)
            view.appendChild(targetPage.createTextElement(false))
            return@elementFactory view
        })
        val _elView_1 = elementFactory(page, { targetPage ->
            return@elementFactory targetPage.createViewElement(false)
        })
        val _fragment_1 = elementFactory(page, { targetPage ->
            val painterView1 = targetPage.createViewElement((this.get_flatten() != 0 && this.get_flatten() == 1))
            val painterView2 = targetPage.createViewElement(false)
            val painterView3 = targetPage.createViewElement(false)
            painterView3.appendChild(targetPage.createViewElement(false))
            painterView3.appendChild(targetPage.createViewElement(false))
            painterView3.appendChild(targetPage.createViewElement(false))
            val painterView4 = targetPage.createViewElement(false)
            val painterView5 = targetPage.createViewElement(false)
            painterView5.appendChild(targetPage.createTextElement(false))
            painterView4.appendChild(painterView5)
            painterView3.appendChild(painterView4)
            painterView2.appendChild(painterView3)
            painterView1.appendChild(painterView2)
            return@elementFactory painterView1
        }, true)
        val rootElement = _fragment_1.invoke()
        // Anchors inside the fragment: three placeholder views, then the container holding the trailing text
        val anchor0 = childElement(childElement(childElement(rootElement)))
        val anchor1 = nextElement(anchor0)
        // Two nextElement steps from anchor1 skip the third empty view and land on painterView4;
        // two childElement steps from there reach painterView5's text element.
        val container = nextElement(nextElement(anchor1))
        val containerText = childElement(childElement(container))
        setElementInsertionState(anchor0, null)
        createElementIf(page, {
            return@createElementIf this.get_a(reactivity)
        }, { ->
            val _elText_0 = _elText_0.invoke()
            val _elText_1 = childElement(_elText_0)
            // The text is only written on the first run or after "c" was changed
            renderElementEffect({ force: Boolean ->
                if (!force && (this.get_flag0() and (1 shl 2)) == 0) {
                    this.get_c(reactivity)
                } else {
                    setElementText(_elText_1, this.get_c(reactivity))
                }
            })
            return@createElementIf _elText_0
        })
        setElementInsertionState(anchor1, null)
        createElementIf(page, {
            return@createElementIf this.get_d(reactivity)
        }, { ->
            val _component_0 = createElementComponentWithFallback(page, this.get_e(reactivity))
            return@createElementIf _component_0
        }, { ->
            createElementIf(page, {
                return@createElementIf this.get_f(reactivity)
            }, { ->
                val _elScrollView_0 = _elScrollView_0.invoke()
                val _elText_2 = childElement(childElement(_elScrollView_0))
                renderElementEffect({ force: Boolean ->
                    if (!force && (this.get_flag0() and (1 shl 7)) == 0) {
                        this.get_h(reactivity)
                    } else {
                        setElementText(_elText_2, this.get_h(reactivity))
                    }
                })
                return@createElementIf _elScrollView_0
            })
        })
        // The "i" and "n" blocks both target painterView4 with the same second argument, 0, unlike
        // the anchors above, which pass null.
        setElementInsertionState(container, 0)
        createElementIf(page, {
            return@createElementIf this.get_i(reactivity)
        }, { ->
            val _elView_0 = _elView_0.invoke()
            val _elText_3 = childElement(childElement(_elView_0))
            renderElementEffect({ force: Boolean ->
                if (!force && (this.get_flag0() and (1 shl 12)) == 0) {
                    this.get_m(reactivity)
                } else {
                    setElementText(_elText_3, this.get_m(reactivity))
                }
            })
            return@createElementIf _elView_0
        })
        setElementInsertionState(container, 0)
        createElementIf(page, {
            return@createElementIf this.get_n(reactivity)
        }, { ->
            return@createElementIf _elView_1.invoke()
        })
        // This text effect sits outside every condition, so the "y" text is kept up to date
        // whatever the other flags are.
        val _elText_4 = childElement(containerText)
        renderElementEffect({ force: Boolean ->
            if (!force && (this.get_flag0() and (1 shl 24)) == 0) {
                this.get_y(reactivity)
            } else {
                setElementText(_elText_4, this.get_y(reactivity))
            }
        })
        return rootElement
    }
    
    /**
     * Builds the same structure as native views. The fragment comes back as a flat array instead
     * of a nested tree, and the conditional blocks follow the same order and conditions as the
     * element version.
     */
    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = __nativeViewVueReactivity
        val _nativeScrollView_0 = nativeViewFactory(page, { targetPage ->
            return@nativeViewFactory arrayOf<UniNativeBaseView>(targetPage.createNativeTextView(false))
        })
        val _nativeScrollView_1 = nativeViewFactory(page, { targetPage ->
            val nativeScrollView = targetPage.createNativeScrollView(UniNativeScrollViewOptions(1, false))
            nativeScrollView.showScrollbar(true)
            return@nativeViewFactory arrayOf<UniNativeBaseView>(nativeScrollView, targetPage.createNativeTextView(false))
        })
        val _nativeScrollView_2 = nativeViewFactory(page, { targetPage ->
            return@nativeViewFactory arrayOf<UniNativeBaseView>(targetPage.createNativeView(false), targetPage.createNativeTextView(false))
        })
        val _nativeScrollView_3 = nativeViewFactory(page, { targetPage ->
            return@nativeViewFactory arrayOf<UniNativeBaseView>(targetPage.createNativeView(false))
        })
        // Nine views in a fixed order: the possibly flattened root, seven plain views and a final
        // text view. The indices read below depend on this order.
        val _nativeFragment_0 = nativeViewFactory(page, { targetPage ->
            return@nativeViewFactory arrayOf<UniNativeBaseView>(targetPage.createNativeView((this.get_flatten() != 0 && this.get_flatten() == 1)), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeView(false), targetPage.createNativeTextView(false))
        }, true)
        val rootViews = _nativeFragment_0.invoke()
        val _aView_0 = rootViews[0]
        val _aView_1 = rootViews[1]
        val _aView_2 = rootViews[2]
        val _aView_3 = rootViews[3]
        val _aView_4 = rootViews[4]
        val _aView_5 = rootViews[5]
        val _aView_6 = rootViews[6]
        val _aView_7 = rootViews[7]
        val _aText_0 = rootViews[8]
        // Each condition reads through the native-view reactivity object, so it is tracked
        // separately from the element render.
        createNativeViewIf(page, {
            return@createNativeViewIf this.get_a(reactivity)
        }, { ->
            _nativeScrollView_0.invoke()[0]
        })
        createNativeViewIf(page, {
            return@createNativeViewIf this.get_d(reactivity)
        }, { ->
            createNativeViewComponentWithFallback(page, this.get_e(reactivity))
        }, { ->
            createNativeViewIf(page, {
                return@createNativeViewIf this.get_f(reactivity)
            }, { ->
                val views = _nativeScrollView_1.invoke()
                val nativeScrollView0 = views[0]
                views[1]
                return@createNativeViewIf nativeScrollView0
            })
        })
        createNativeViewIf(page, {
            return@createNativeViewIf this.get_i(reactivity)
        }, { ->
            val views = _nativeScrollView_2.invoke()
            val nativeScrollView0 = views[0]
            views[1]
            return@createNativeViewIf nativeScrollView0
        })
        createNativeViewIf(page, {
            return@createNativeViewIf this.get_n(reactivity)
        }, { ->
            _nativeScrollView_3.invoke()[0]
        })
        // Index 0 is the flattened-or-not root created first in the fragment array.
        return _aView_0
    }
    
}
