/*
 * Robolectric tests that launch the example app and drive its template runtime, checking the
 * element tree, the native views and the Android view hierarchy that result. Each test starts from
 * the launched activity and the first page on the stack, set up in launch and ended in end. Work
 * that touches elements runs through dom, which runs it on the DOM thread and then settles both
 * threads, so each assertion sees queued re-renders already done. Data is a small compiled page
 * whose render lambda each test swaps in; its field writes queue the reactive jobs of whatever
 * read them. Helpers read tags and shown text back from elements and their text layouts.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.extapi.UniOpenLocationPageSharedData
import io.dcloud.uniapp.extapi.UniUniModalPageSharedData
import io.dcloud.uniappxv.activity.IntentConst
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.ElementEngine
import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUnmount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUpdate
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.vapor.BlockFnClass
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.EffectScope
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread
import io.dcloud.uniappxv.vue.vapor.VueElementDynamicFragment
import io.dcloud.uniappxv.vue.vapor.createElementComponent
import io.dcloud.uniappxv.vue.vapor.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.vapor.createElementFor
import io.dcloud.uniappxv.vue.vapor.createElementIf
import io.dcloud.uniappxv.vue.vapor.createElementRecycleFor
import io.dcloud.uniappxv.vue.vapor.createElementSlot
import io.dcloud.uniappxv.vue.vapor.createNativeViewComponent
import io.dcloud.uniappxv.vue.vapor.getVueNativeViewHandler
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.vue.vapor.getVueElementHandler
import io.dcloud.uniappxv.vue.vapor.setElementInsertionState
import io.dcloud.uts._uM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import uni.UNIEXAMPLE.PagesIndexIndexPageSharedData
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageOptions
import uts.sdk.modules.DCloudUniDialogPage.openDialogPage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Compiled pages and components rendered through the template runtime, and its rules. */
@RunWith(RobolectricTestRunner::class)
class VueRuntimeTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var page: Page

    /** A compiled page whose fields x, y, show and list the test sets, rendered by render. */
    class Data(page: Page) : UniSharedDataPage(page, UniSharedDataComponentOptions()) {
        /**
         * Starting values: x and y are 0, show is true and list is a three-item v-for of a, b, c.
         */
        val fields = HashMap<String, Any?>(mapOf("x" to 0, "y" to 0, "show" to true, "list" to UniSharedDataVFor(listOf("a", "b", "c"))))
        /**
         * The default renders nothing, so a Data whose render is not replaced yields no element.
         */
        var render: (Data) -> Any? = { null }
        operator fun get(key: String): Any? {
            // The read is recorded with the reactivity tracker before the value is returned, so an
            // effect that reads data["x"] re-runs when x is set; reading fields directly would not
            // subscribe it.
            getVueElementHandler().reactivity.track(this, TrackOpTypes.GET, key)
            return fields[key]
        }
        override fun get_filename() = "test.uvue"
        override fun _setData(key: String, value: Any?) {
            // The cast depends on the key: show must be a Boolean, list a UniSharedDataVFor, and
            // any other key an Int. A wrong type throws ClassCastException before the store,
            // leaving fields unchanged and queueing nothing.
            fields[key] = when (key) { "show" -> value as Boolean; "list" -> value as UniSharedDataVFor; else -> value as Int }
            // Queued after the store, so the jobs for key read the new value.
            _queueJobs(key)
        }
        /**
         * Delegates to render, so each test decides the tree this page builds.
         */
        override fun _renderKotlinElement(): Any? = render(this)
        override fun _renderNativeView(): Any? = null
    }

    @Before
    fun launch() {
        controller = launchExample()
        settle()
        // The first page on the stack is the example's index page, the only entry the navigator
        // tests expect to remain.
        page = HostEngine.currentApp!!.pageManager.stack.first() as Page
    }

    @After
    fun end() {
        controller.end()
    }

    /** Runs fn on the DOM thread, then lets the DOM thread and the UI thread finish their work. */
    private fun <T> dom(fn: () -> T): T = onDom(fn).also { settle() }

    /**
     * Runs two rounds. Each round waits up to ten seconds for a marker task posted to the DOM
     * thread, which runs only after the DOM tasks queued before it, and then runs the main
     * looper's pending tasks. The second round catches DOM work posted by UI tasks from the first
     * round, and the reverse. A timeout is ignored and the round carries on.
     */
    private fun settle() = repeat(2) {
        CountDownLatch(1).also { done -> ThreadManager.runOnDom { done.countDown() } }.await(10, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
    }

    /** A tap (down, then up) at the middle of the element's view, as the activity gets it. */
    private fun tap(element: UniElement) {
        val view = element.androidView!!
        // Window coordinates, the same space the activity dispatches touches in.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Both events share one timestamp and the view's centre, and go through the activity so
        // the whole window hierarchy routes them.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            controller.get().dispatchTouchEvent(MotionEvent.obtain(time, time, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        settle()
        // Then advances the main looper clock by one second, so tasks delayed after the tap also
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** The text element under root that shows `shown`. */
    private fun textOf(root: UniElement, shown: String): UniElement = generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
        .flatten().first { tag(it) == "text" && text(it) == shown }

    /**
     * Comment elements are dropped so that indexes count only rendered elements.
     */
    private fun kids(element: UniElement) = element.children.filter { it !is UniCommentElement }
    /**
     * Uses the custom tag name when one is set, else the tag the element engine keeps for the
     * element's native pointer.
     */
    private fun tag(element: UniElement) = element.customTagName ?: ElementEngine.node((element as StyledElement).nativePtr)!!.tag
    /**
     * The shown text comes from the page's text layout for the node id, not from the element
     * itself.
     */
    private fun text(element: UniElement) = (((element as StyledElement).uniPage as Page).getTextLayoutById(element.nodeId) as TextLayoutHolder).text.toString()

    @Test
    fun examplePageRendersAndReRendersItsChangedFieldsAndTheModalShows() {
        // The page's shared data is found in Bridge.pageData by page id; its field a feeds the
        // first text and c feeds the scroll-view items.
        val data = Bridge.pageData[page.pageId] as PagesIndexIndexPageSharedData
        val root = page.getNodeById(0)!!.firstChild!!
        val tags = kids(root).map(::tag)
        assertEquals(listOf("text", "image", "scroll-view", "navigator", "rich-text", "list-view"), tags)
        assertEquals("Hello", text(kids(root)[0]))
        assertEquals("<b>Rich</b> text", (kids(root)[4].nativeView as RichTextNativeViewImpl).richTextView!!.content)
        val items = kids(kids(root)[2])
        assertEquals(listOf("one", "two", "three"), items.map(::text))
        // Captured before the change, so the test can later check that reordered items keep their
        // native views rather than getting new ones.
        val views = items.map { it.nativeView }

        dom {
            data._setData("a", "Hello again")
            // Reorders to three, one, two and adds four: the three existing items should keep
            // their native views in the new order, and only four is new.
            data._setData("c", UniSharedDataVFor(listOf("three", "one", "two", "four")))
        }
        assertEquals("Hello again", text(kids(root)[0]))
        val moved = kids(kids(root)[2])
        assertEquals(listOf("three", "one", "two", "four"), moved.map(::text))
        assertEquals(listOf(views[2], views[0], views[1]), moved.take(3).map { it.nativeView })
        // After the change a text showing More sits at index 5, ahead of the list-view.
        assertEquals("text", tag(kids(root)[5]))
        assertEquals("More", text(kids(root)[5]))

        // Opens the modal as a dialog page, with title and content passed in the query.
        openDialogPage(OpenDialogPageOptions(url = "/uni_modules/uni-modal/pages/uniModal/uniModal?title=Notice&content=Saved"))
        settle()
        val dialog = HostEngine.currentApp!!.pageManager.topPage() as Page
        assertTrue(Bridge.pageData[dialog.pageId] is UniUniModalPageSharedData)
        val shown = ArrayList<String>()
        fun walk(e: UniElement) { if (tag(e) == "text") shown.add(text(e)); e.children.forEach(::walk) }
        walk(dialog.getNodeById(0)!!)
        // walk visits depth first in tree order, so the title, then the content, then both buttons
        // are expected.
        assertEquals(listOf("Notice", "Saved", "Cancel", "OK"), shown)
        // The dialog page shares the activity of the page under it rather than starting one.
        assertTrue(dialog.pageActivity === page.pageActivity)
        val maskElement = dialog.getNodeById(0)!!.firstChild as StyledElement
        val mask = maskElement.nativeView!!.androidView!!
        // The mask is black at alpha 102 and as tall as the dialog's content view.
        assertEquals(Color.argb(102, 0, 0, 0), (mask.background as BorderDrawable).backgroundColor)
        assertEquals(dialog.contentView.height, mask.height)
        val box = IntArray(2).also { (maskElement.firstChild as StyledElement).nativeView!!.androidView!!.getLocationInWindow(it) }
        val bar = page.contentView.findViewById<View>(page.contentView.navigationBarId!!)
        // The box inside the mask starts below the bottom of the underlying page's navigation bar.
        assertTrue(box[1] > bar.bottom)
    }

    @Test
    fun theModalClosesOnItsConfirmAndItsCancelAndThePageUnderItHearsNoneOfTheTaps() {
        val heard = ArrayList<String>()
        // The listeners sit on node 0 of the underlying page; the final assertion requires that no
        // tap on either modal button reaches them.
        listOf("touchstart", "click").forEach { type -> page.getNodeById(0)!!.addEventListener(type) { heard.add(it.type) } }
        for (button in listOf("OK", "Cancel")) {
            openDialogPage(OpenDialogPageOptions(url = "/uni_modules/uni-modal/pages/uniModal/uniModal?title=Notice"))
            settle()
            val dialog = HostEngine.currentApp!!.pageManager.topPage() as DialogPage
            tap(textOf(dialog.getNodeById(0)!!, button))
            // Each button must remove the dialog from pageMap; the button's name serves as the
            // assertion message.
            assertNull(button, HostEngine.currentApp!!.pageManager.pageMap[dialog.pageId])
        }
        assertEquals(listOf<String>(), heard)
    }

    @Test
    fun aTapOnTheExampleNavigatorOpensTheDetailPageInItsActivity() {
        tap(textOf(page.getNodeById(0)!!, "Detail"))
        val detail = HostEngine.currentApp!!.pageManager.stack.last()
        assertEquals("/pages/detail/detail", detail.pageUrl)
        // The started activity's intent carries the new page's id under PAGE_ID, and -1 is
        // returned if it is absent.
        assertEquals(detail.pageId, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getIntExtra(IntentConst.PAGE_ID, -1))
    }

    @Test
    fun aNavigatorWithAnUnknownUrlOpensNothing() {
        // A navigator to an unregistered url whose default slot is a text showing Nowhere.
        val data = Data(page).also { it.render = { _ ->
            createElementComponentWithFallback(page, "navigator", _uM("url" to "/pages/none/none"),
                _uM("default" to fun(): Any? = page.createTextElement().also { it.setText("Nowhere") }))
        } }
        dom {
            // The insertion state set just before createElementComponent places the component
            // under node 0, where textOf later finds it.
            setElementInsertionState(page.getNodeById(0)!!)
            createElementComponent(data)
        }
        tap(textOf(page.getNodeById(0)!!, "Nowhere"))
        // Only the index page stays on the stack, and no activity was started.
        assertEquals(listOf("/pages/index/index"), HostEngine.currentApp!!.pageManager.stack.map { it.pageUrl })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun examplePageRendersThroughTheNativeViewPathIntoTheBody() {
        val data = PagesIndexIndexPageSharedData(page, UniSharedDataComponentOptions())
        val body = page.bodyNodeHost
        // The native-view path takes its insertion point from the page body, just as the element
        // path uses setElementInsertionState.
        getVueNativeViewHandler().setInsertionState(body, null)
        val root = createNativeViewComponent(data).block as UniNativeBaseView
        assertSame(body.childContainer, root.hostView!!.parentView)
        fun views(v: View) = (0 until (v as ViewGroup).childCount).map { v.getChildAt(it) }
        // The items are the children of the first child of the root's third view, the scroll-view.
        val items = { views(views(views(root.androidView!!)[2])[0]) }
        assertEquals(listOf("SelectableTextView", "FallbackImageView", "UniScrollContainer", "ChildViewContainer", "RichTextView", "UniScrollContainer"),
            views(root.androidView!!).map { it.javaClass.simpleName })
        assertEquals(3, items().size)
        // Set from the test thread rather than through dom; settle then lets the queued work
        // finish.
        data._setData("c", UniSharedDataVFor(listOf("three", "one", "two", "four")))
        settle()
        assertSame(body.childContainer, root.hostView!!.parentView)
        assertEquals(4, items().size)
        // After the change the root has a text view at index 6, after the six views listed before.
        assertTrue(views(root.androidView!!)[6] is SelectableTextView)
    }

    @Test
    fun openLocationThroughTheNativeViewPathShowsItsSixTextsAndTheirChanges() {
        val data = UniOpenLocationPageSharedData(page, UniSharedDataComponentOptions())
        // All six keys are set before the component is created, so its first render already shows
        // them.
        val keys = listOf("h", "l", "o", "q", "s", "u")
        keys.forEach { data._setData(it, "text $it") }
        val layouts = page.layoutManager.value.textLayouts
        // Text layout ids that exist before creation are excluded, so texts() sees only this
        // component's layouts; the test expects ascending id order to match the order of keys.
        val before = layouts.keys.toSet()
        getVueNativeViewHandler().setInsertionState(page.bodyNodeHost, null)
        createNativeViewComponent(data)
        settle()
        val texts = { layouts.keys.filter { it !in before }.sorted().map { (layouts[it] as TextLayoutHolder).text.toString() } }
        assertEquals(keys.map { "text $it" }, texts())
        data._setData("o", "Street")
        settle()
        // Only the text for o changes; the other five keep their values and their positions.
        assertEquals(listOf("text h", "text l", "Street", "text q", "text s", "text u"), texts())
    }

    @Test
    fun effectsReRunForTheKeysTheyReadUntilTheirScopeStops() {
        val data = Data(page)
        val runs = ArrayList<Any?>()
        var cleaned = 0
        val vue = getVueElementHandler()
        // The scope is built and run on the DOM thread, and the effect runs once right away,
        // recording 0.
        val scope = dom {
            EffectScope(vue).also { scope ->
                scope.initialize(true)
                scope.run {
                    // The effect reads x only, so setting y in the next step must not re-run it.
                    vue.renderEffect({ runs.add(data["x"]) }, runThread = UniSharedDataRunThread.DOM)
                    // Registered inside scope.run, so it is counted when this scope stops.
                    vue.onScopeDispose({ cleaned++ })
                }
            }
        }
        dom { data._setData("y", 1) }
        assertEquals(listOf<Any?>(0), runs)
        dom { data._setData("x", 2) }
        assertEquals(listOf<Any?>(0, 2), runs)
        // Once the scope stops, a change to x no longer re-runs the effect, and the dispose
        // callback has run exactly once.
        dom { scope.stop() }
        dom { data._setData("x", 3) }
        assertEquals(listOf<Any?>(0, 2), runs)
        assertEquals(1, cleaned)
    }

    @Test
    fun aBranchShownThroughItsFallbackStopsItsEffectsAtTheNextSwitch() {
        val data = Data(page)
        val vue = getVueElementHandler()
        val runs = ArrayList<Any?>()
        // The fallback is set before update. The first block returns an empty BlockVector, so the
        // fallback is shown, yet the effect made while the block ran has already subscribed to x.
        val fragment = dom { VueElementDynamicFragment(vue, page).also { f ->
            f.fallback = BlockFnClass(fun(_: UniSharedData?): Any? = page.createTextElement())
            f.update(BlockFnClass(fun(_: UniSharedData?): Any? {
                vue.renderEffect({ runs.add(data["x"]) }, runThread = UniSharedDataRunThread.DOM)
                return BlockVector<UniElement>()
            }), null)
        } }
        // Switching to another block must stop the effects of the branch that was shown through
        // its fallback; runs therefore stays [0] after x changes.
        dom { fragment.update(BlockFnClass(fun(_: UniSharedData?): Any? = page.createViewElement()), null) }
        dom { data._setData("x", 1) }
        assertEquals(listOf<Any?>(0), runs)
    }

    @Test
    fun keyedForMountsMovesAndUnmountsByKey() {
        val data = Data(page)
        val parent = dom { page.createViewElement().also { p ->
            setElementInsertionState(p)
            // The key function returns the item itself, so rows are matched by their string across
            // updates.
            createElementFor(page, { data["list"] }, { item, _, _ -> page.createTextElement().also { it.setText(item as String) } }, { item, _, _ -> item })
        } }
        val (a, b, c) = kids(parent)
        // The list a, b, c becomes c, d, a: c and a must be the same elements, now moved; d is
        // mounted, and b is detached with no parent.
        dom { data._setData("list", UniSharedDataVFor(listOf("c", "d", "a"))) }
        val now = kids(parent)
        assertEquals(listOf("c", "d", "a"), now.map(::text))
        assertSame(c, now[0])
        assertSame(a, now[2])
        assertTrue(b.parentElement == null)
    }

    @Test
    fun aRecycledItemTakenFromThePoolStillFollowsWhatItReads() {
        val data = Data(page)
        val vue = getVueElementHandler()
        val parent = dom { page.createViewElement().also { p ->
            setElementInsertionState(p)
            // Every row runs an effect that sets its text from x rather than from its item. Rows
            // are keyed by item and all share the type row.
            createElementRecycleFor(page, null, { data["list"] }, { _, _, _ ->
                page.createTextElement().also { text -> vue.renderEffect({ text.setText("${data["x"]}") }, runThread = UniSharedDataRunThread.DOM) }
            }, { item, _, _ -> item as String }, { _, _, _ -> "row" })
        } }
        val c = kids(parent)[2]
        // Update entries for positions 0 and 1, reused by both list changes below.
        val kept = arrayOf(UniSharedDataVForUpdate(0, 0), UniSharedDataVForUpdate(1, 1))
        // Unmounts the third row. The next change mounts a row at index 2, and the test expects
        // that row to be the same element c, so the unmounted row was kept for reuse.
        dom { data._setData("list", UniSharedDataVFor(listOf("a", "b"), update = kept, unmount = arrayOf(UniSharedDataVForUnmount(2, true)))) }
        dom { data._setData("list", UniSharedDataVFor(listOf("a", "b", "d"), arrayOf(UniSharedDataVForMount(2)), kept)) }
        dom { data._setData("x", 7) }
        assertSame(c, kids(parent)[2])
        // All three rows show 7, which means the reused row's effect still follows x.
        assertEquals(listOf("7", "7", "7"), kids(parent).map(::text))
    }

    @Test
    fun ifTogglesItsBranchesAndOnceKeepsTheFirst() {
        val data = Data(page)
        // Two parents, one built with once false and one with once true, each holding the same if
        // block.
        val (live, once) = dom { listOf(false, true).map { once -> page.createViewElement().also { p ->
            setElementInsertionState(p)
            // The condition reads show; the true branch is a text and the false branch is a view.
            createElementIf(page, { data["show"] }, fun(_: UniSharedData?): Any? = page.createTextElement(), fun(_: UniSharedData?): Any? = page.createViewElement(), once)
        } } }
        dom { data._setData("show", false) }
        assertEquals("view", tag(kids(live).single()))
        // The once parent keeps its first branch, the text, even after show turns false.
        assertEquals("text", tag(kids(once).single()))
        dom { data._setData("show", true) }
        assertEquals("text", tag(kids(live).single()))
    }

    @Test
    fun namedSlotOrItsFallbackAndFallthroughAttributesReachTheRoot() {
        val owner = Data(page)
        fun card() = Data(page).also { it.render = { _ ->
            page.createViewElement().also { root ->
                setElementInsertionState(root)
                // Renders the header slot, or a text showing fallback when the caller gives no
                // header.
                createElementSlot(page, "header", null, fun(_: UniSharedData?): Any? = page.createTextElement().also { it.setText("fallback") })
            }
        } }
        val (given, empty) = dom {
            owner.render = { _ ->
                page.createViewElement().also { root ->
                    val withHeader = card().also { it.set_inheritAttrs(_uM("title" to "card")) }
                    // Set before each component so that both cards are inserted under root.
                    setElementInsertionState(root)
                    createElementComponent(withHeader, null, _uM("header" to fun(): Any? = page.createTextElement().also { it.setText("given") }))
                    setElementInsertionState(root)
                    createElementComponent(card())
                }
            }
            setElementInsertionState(page.getNodeById(0)!!)
            // The owner's block is its root view, and its kids are the two card roots in order:
            // given, then empty.
            kids((createElementComponent(owner).block as UniElement))
        }
        assertEquals("given", text(kids(given).single()))
        assertEquals("fallback", text(kids(empty).single()))
        assertEquals("card", (given as StyledElement).getAnyAttribute("title"))
    }

    @Test
    fun aValueOfTheWrongTypeChangesNothing() {
        val data = Bridge.pageData[page.pageId] as PagesIndexIndexPageSharedData
        // An Int for the String field a fails the cast, so both data.a and the shown text stay
        // Hello.
        dom { assertThrows(ClassCastException::class.java) { data._setData("a", 5) } }
        assertEquals("Hello", data.a)
        assertEquals("Hello", text(kids(page.getNodeById(0)!!.firstChild!!)[0]))
    }

    @Test
    fun openLocationAndTheVerifyPagesRenderWhenOpened() {
        // Each dialog page is paired with a key of its data; the path is written into that key,
        // and a text showing the path is expected.
        val shown = mapOf("uni_modules/uni-openLocation/pages/openLocation/openLocation" to "h",
            "uni_modules/uni-verify/pages/verifyTemplatePage/verifyTemplatePage" to "j",
            "uni_modules/uni-verify/pages/verifyWebPage/verifyWebPage" to "e")
        for ((path, key) in shown) {
            openDialogPage(OpenDialogPageOptions(url = "/$path"))
            settle()
            val dialog = HostEngine.currentApp!!.pageManager.topPage() as Page
            dom { Bridge.pageData[dialog.pageId]!!._setData(key, path) }
            val texts = ArrayList<String>()
            fun walk(e: UniElement) { if (tag(e) == "text") texts.add(text(e)); e.children.forEach(::walk) }
            walk(dialog.getNodeById(0)!!)
            assertTrue(path, path in texts)
        }
    }

    @Test
    fun viewsInsertedBeforeTheirSiblingsAreDrawnUnderThem() {
        val root = page.getNodeById(0)!!.firstChild!!
        // the v-if branch comes in before the list-view, "new" before "three" in the scroll-view
        dom { (Bridge.pageData[page.pageId] as PagesIndexIndexPageSharedData)._setData("c", UniSharedDataVFor(listOf("one", "two", "new", "three"))) }
        // For the root and for the scroll-view, the Android child order must match element order,
        // so a view inserted before a sibling is placed at the matching index.
        for (parent in listOf(root, kids(root)[2])) {
            val views = kids(parent).map { it.androidView!! }
            val group = views[0].parent as ViewGroup
            assertEquals(views, (0 until group.childCount).map(group::getChildAt))
        }
    }

    @Test
    fun aWaterflowRendersItsItems() {
        // The waterflow's default slot is a keyed for over list.
        val data = Data(page).also { it.render = { data ->
            page.createViewElement().also { root ->
                setElementInsertionState(root)
                createElementComponentWithFallback(page, "waterflow", null, _uM("default" to fun(): Any? = createElementFor(page, { data["list"] },
                    { item, _, _ -> page.createTextElement().also { it.setText(item as String) } }, { item, _, _ -> item })))
            }
        } }
        val flow = dom {
            setElementInsertionState(page.getNodeById(0)!!)
            // The rendered root has the waterflow as its single child.
            kids(createElementComponent(data).block as UniElement).single()
        }
        assertEquals("waterflow", tag(flow))
        // Only text children are compared.
        val items = kids(flow).filter { tag(it) == "text" }
        assertEquals(listOf("a", "b", "c"), items.map(::text))
        val flowView = (flow as StyledElement).nativeView!!.androidView!!
        // Each item's Android view must have the waterflow's view among its ancestors, not
        // necessarily as its direct parent.
        assertTrue(items.all { item -> generateSequence((item as StyledElement).nativeView!!.androidView!!.parent) { it.parent }.any { it === flowView } })
    }
}
