/*
 * Holds the page's reactive state, the text a and the list c, and builds its view tree in two
 * ways: as runtime elements in _renderKotlinElement and as native views in _renderNativeView. Each
 * get_ accessor records a GET on the reactivity it is given before returning the field, so the
 * closures that call it are tied to that key. _setData is the write path: it stores the value,
 * queues the key's jobs and sets the key's bit in flag0, which the text effect reads to decide
 * whether to write.
 */
package uni.UNIEXAMPLE

import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.getVueNativeViewHandler
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts._uM

/**
 * Shared data of the example's first page (pages/index/index.uvue):
 *
 *     <view>
 *       <text>{{a}}</text>
 *       <image src="/static/logo.png"/>
 *       <scroll-view><text v-for="item in c" :key="item">{{item}}</text></scroll-view>
 *       <navigator url="/pages/detail/detail"><text>Detail</text></navigator>
 *       <rich-text nodes="<b>Rich</b> text"/>
 *       <text v-if="c.length > 3">More</text>
 *       <list-view><text>In a list</text></list-view>
 *     </view>
 */
class PagesIndexIndexPageSharedData(scope: Any, options: UniSharedDataComponentOptions) : UniSharedDataPage(scope, options) {
    override fun get_filename(): String = "pages/index/index.uvue"

    var a: String = "Hello"
    /**
     * Each render path passes in its own reactivity, element or native, so the read is recorded
     * there.
     */
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    /**
     * Starts with three items, so the v-if condition in both render paths begins false.
     */
    var c: UniSharedDataVFor = UniSharedDataVFor(listOf("one", "two", "three"))
    fun get_c(r: VueReactivity): UniSharedDataVFor {
        r.track(this, TrackOpTypes.GET, "c")
        return this.c
    }

    /**
     * Keys other than a and c are ignored. A value of the wrong type for a or c throws
     * ClassCastException at the cast, before anything is stored.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as String
                this._queueJobs(key)
                // Bit 0 of flag0 marks a as changed; c uses bit 1.
                this.set_flag0(this.get_flag0() or (1 shl 0))
            }
            "c" -> {
                this.c = value as UniSharedDataVFor
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 1))
            }
        }
    }

    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = __elementVueReactivity
        // Builds the static part: a padded view holding a text element, a 40px image and an
        // 80px-high scroll view, in that order. The navigations below depend on this order.
        val _fragment_0 = elementFactory(page, { p ->
            val root = p.createViewElement(false)
            (root as StyledElement).setStyle("padding", "10px")
            root.appendChild(p.createTextElement(false))
            val image = p.createImageElement(false)
            (image as StyledElement).setStyle("width", "40px")
            image.setStyle("height", "40px")
            image.setAnyAttribute("src", "/static/logo.png")
            root.appendChild(image)
            val scrollView = p.createScrollViewElement()
            (scrollView as StyledElement).setStyle("height", "80px")
            root.appendChild(scrollView)
            return@elementFactory root
        }, true)
        // Each invoke gives a new bare text element, used by the list rows, both slots and the
        // v-if branch.
        val _elText_0 = elementFactory(page, { p -> p.createTextElement(false) })
        val rootElement = _fragment_0.invoke()
        // Starts from the root's first child, the text element appended first in the factory, and
        // takes its first child.
        val _elText_1 = childElement(childElement(rootElement))
        // The root's first child is the text, the next is the image, and the next is the scroll
        // view.
        val scrollView = nextElement(nextElement(childElement(rootElement)))
        // Unless forced, the text is written only when bit 0 of flag0 is set; otherwise a is still
        // read so the effect keeps tracking it. After _setData("a", "Hi") bit 0 is 1, so the next
        // run writes "Hi".
        renderElementEffect({ force: Boolean ->
            if (!force && (this.get_flag0() and (1 shl 0)) == 0) {
                this.get_a(reactivity)
            } else {
                setElementText(_elText_1, this.get_a(reactivity))
            }
        })
        // The insertion state is set to the scroll view before the list is created, and back to
        // the root before each later block.
        setElementInsertionState(scrollView, null)
        // The key function returns the item itself, so ["one", "two", "three"] is keyed by those
        // three strings.
        createElementFor(page, { this.get_c(reactivity) }, { item, _, _ ->
            val text = _elText_0.invoke()
            setElementText(text, item as String)
            return@createElementFor text
        }, { item, _, _ -> item })
        setElementInsertionState(rootElement, null)
        createElementComponentWithFallback(page, "navigator", _uM("url" to "/pages/detail/detail"), _uM("default" to fun(): Any? {
            val text = _elText_0.invoke()
            setElementText(text, "Detail")
            return text
        }))
        setElementInsertionState(rootElement, null)
        createElementComponentWithFallback(page, "rich-text", _uM("e" to "<b>Rich</b> text"))
        setElementInsertionState(rootElement, null)
        // This is true only with more than three items. The starting list has three, so "More"
        // appears once c gets a fourth.
        createElementIf(page, {
            return@createElementIf this.get_c(reactivity).data.size > 3
        }, { ->
            val text = _elText_0.invoke()
            setElementText(text, "More")
            return@createElementIf text
        })
        setElementInsertionState(rootElement, null)
        createElementComponentWithFallback(page, "list-view", null, _uM("default" to fun(): Any? {
            val text = _elText_0.invoke()
            setElementText(text, "In a list")
            return text
        }))
        return rootElement
    }

    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = __nativeViewVueReactivity
        // Index 0 is the container, 1 the text, 2 the image and 3 the scroll view; the loop, src
        // and insertion state below rely on these positions.
        val _nativeFragment_0 = nativeViewFactory(page, { p ->
            return@nativeViewFactory arrayOf<UniNativeBaseView>(p.createNativeView(false), p.createNativeTextView(false),
                p.createNativeImageView(false), p.createNativeScrollView(UniNativeScrollViewOptions(1, false)))
        }, true)
        val _nativeText_0 = nativeViewFactory(page, { p -> arrayOf<UniNativeBaseView>(p.createNativeTextView(false)) })
        val rootViews = _nativeFragment_0.invoke()
        val vue = getVueNativeViewHandler()
        val root = rootViews[0]!!
        // Inserts the text, image and scroll view into the container in index order.
        for (i in 1..3) vue.insert(rootViews[i]!!, root)
        rootViews[2]!!.setAnyAttribute("src", "/static/logo.png")
        vue.setInsertionState(rootViews[3], null)
        createNativeViewFor(page, { this.get_c(reactivity) }, { _, _, _ -> _nativeText_0.invoke()[0] }, { item, _, _ -> item })
        vue.setInsertionState(root, null)
        createNativeViewComponentWithFallback(page, "navigator", _uM("url" to "/pages/detail/detail"), _uM("default" to fun(): Any? = _nativeText_0.invoke()[0]))
        vue.setInsertionState(root, null)
        createNativeViewComponentWithFallback(page, "rich-text", _uM("e" to "<b>Rich</b> text"))
        vue.setInsertionState(root, null)
        createNativeViewIf(page, {
            return@createNativeViewIf this.get_c(reactivity).data.size > 3
        }, { ->
            _nativeText_0.invoke()[0]
        })
        vue.setInsertionState(root, null)
        createNativeViewComponentWithFallback(page, "list-view", null, _uM("default" to fun(): Any? = _nativeText_0.invoke()[0]))
        return rootViews[0]
    }
}
