/*
 * Launches the example app for each test and sends module calls through JsonBridgeFacade as JSON
 * strings built by call(). Sync calls return their result directly; async calls, callbacks and
 * errors arrive through a JSCallback that collects into replies. Replies are turned back into
 * script-side JSON by BridgeResultSerializer for comparison. Typed values travel as
 * {"__uni_type","value"} markers: JSAble carries a page's native handle as a string, and
 * Arraybuffer carries an id into a side map of ByteBuffers. Further tests drive the serializer
 * directly and resolve a component's $el and $page from string ids.
 */
package io.dcloud.uniappxv

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.js_invoke.getCurrentPages
import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.core.BridgeResultSerializer
import io.dcloud.uniappxv.json_bridge.core.JsonBridgeFacade
import io.dcloud.uniappxv.json_bridge.uts.ReturnResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.ArrayBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptionsJSONObject
import uts.sdk.modules.jsonBridgeProbe.received
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** Module calls from scripts through the JSON bridge, and a component's $el and $page. */
@RunWith(RobolectricTestRunner::class)
class JsonBridgeTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var app: AppInstance
    /**
     * Copy-on-write, since async replies may be added off the test thread while it reads the list.
     */
    private val replies = CopyOnWriteArrayList<Any?>()
    private val reply = JSCallback { replies.add(it) }

    @Before
    fun launch() {
        controller = launchExample()
        app = HostEngine.currentApp!!
    }

    @After
    fun end() {
        controller.end()
    }

    /**
     * keepAlive follows the vararg, so it can only be set by name; the vararg is turned into a
     * JSON array.
     */
    private fun call(module: String, function: String, vararg arguments: Any?, keepAlive: Boolean = false): String =
        JSON.toJSONString(mapOf("module" to module, "function" to function, "arguments" to arguments.toList(), "keepAlive" to keepAlive))

    /** The replies as the script receives them. */
    private fun repliesJson() = replies.map { JSON.parseObject(BridgeResultSerializer.serialize(it).json) }

    /**
     * Waits up to 5 seconds, idling the main looper so posted bridge work runs; it returns even
     * short of count, leaving the assertions to fail, and idles once more to drain what is left.
     */
    private fun awaitReplies(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (replies.size < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds the typed-value marker: for example tag("Arraybuffer", 5) refers to buffer 5 in the
     * side map, and tag("JSAble", "41") to the object with native handle 41.
     */
    private fun tag(type: String, value: Any) = mapOf("__uni_type" to type, "value" to value)

    @Test
    fun scriptOpensDialogPagesAndGetsResultsAsJson() {
        val owner = app.pageManager.stack.last()
        val opened = JsonBridgeFacade.invokeSync("${owner.pageId}",
            call("DCloudUniDialogPage", "openDialogPageByJs", mapOf("url" to "/pages/detail/detail?id=1")), reply)
        // Lets work posted to the main looper by the open run before the page stack is read.
        ShadowLooper.idleMainLooper()
        val dialog = app.pageManager.topPage() as DialogPage
        assertSame(owner, dialog.page)
        assertNotEquals(0L, dialog.nativeHandle)
        // The dialog comes back as a JSAble whose value is its native handle written as a string,
        // and with no buffers.
        assertEquals(JSON.parseObject("""{"type":"return","value":{"__uni_type":"JSAble","value":"${dialog.nativeHandle}"}}"""),
            JSON.parseObject(opened.json))
        assertNull(opened.buffers)

        JsonBridgeFacade.invokeAsync("${owner.pageId}",
            call("DCloudUniDialogPage", "openDialogPageByJs", mapOf("url" to "/pages/detail/detail", "success" to 1, "complete" to 2)), reply)
        // Three replies: the return value plus the success and complete callbacks.
        awaitReplies(3)
        val second = app.pageManager.topPage() as DialogPage
        assertNotEquals(dialog, second)
        val ok = listOf(mapOf("errMsg" to "openDialogPage:ok"))
        assertEquals(listOf(JSONObject(mapOf("type" to "return", "value" to tag("JSAble", "${second.nativeHandle}")))),
            repliesJson().filter { it["type"] == "return" })
        assertEquals(listOf(
            mapOf("type" to "callback", "id" to 1, "arguments" to ok, "keepAlive" to false),
            mapOf("type" to "callback", "id" to 2, "arguments" to ok, "keepAlive" to false)
        ).map { JSONObject(it) }, repliesJson().filter { it["type"] == "callback" })

        val missing = JsonBridgeFacade.invokeSync("${owner.pageId}", call("DCloudUniDialogPage", "openDialogPageNowByJs"), reply)
        // A missing function is still answered as type "return", carrying errMsg and no value.
        assertEquals(JSON.parseObject("""{"type":"return","errMsg":"function `DCloudUniDialogPage.openDialogPageNowByJs` is not found"}"""),
            JSON.parseObject(missing.json))
    }

    @Test
    fun argumentsConvertToTheParameterTypes() {
        val owner = app.pageManager.stack.last()
        getCurrentPages()
        val bytes = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        // Callback ids may be numbers (7) or strings ("f8") and come back in the same form; the
        // unknown "extra" key is kept on the options object.
        val options = mapOf("itemList" to listOf("a", "b"), "title" to "t", "popover" to mapOf("top" to 1, "left" to 2, "width" to 3, "height" to 4),
            "success" to 7, "fail" to "f8", "extra" to true)
        // The side map holds buffer 5, which the Arraybuffer marker points at; keepAlive true is
        // echoed on each callback reply.
        val result = JsonBridgeFacade.invokeSync("${owner.pageId}", call("jsonBridgeProbe", "takeByJs",
            options, tag("Arraybuffer", 5), tag("JSAble", "${owner.nativeHandle}"), 2.5, keepAlive = true), reply, mapOf(5 to bytes))

        // The probe module stores the converted arguments in call order.
        val sheet = received[0] as ShowActionSheetOptionsJSONObject
        assertEquals(listOf("a", "b"), sheet.itemList)
        assertEquals("t", sheet.title)
        assertEquals(listOf<Number>(1, 2, 3, 4), sheet.popover!!.let { listOf(it.top, it.left, it.width, it.height) })
        assertEquals(true, sheet["extra"])
        // assertSame: the ArrayBuffer wraps the very ByteBuffer passed in, with no copy.
        assertSame(bytes, (received[1] as ArrayBuffer).toByteBuffer())
        assertSame(owner, received[2])
        assertEquals(2.5, received[3])
        assertEquals(listOf(
            mapOf("type" to "callback", "id" to 7, "arguments" to listOf(mapOf("tapIndex" to 1, "errMsg" to "showActionSheet:ok")), "keepAlive" to true),
            mapOf("type" to "callback", "id" to "f8", "arguments" to listOf(mapOf("errMsg" to "showActionSheet:fail cancel", "errCode" to 4)), "keepAlive" to true)
        ).map { JSONObject(it) }, repliesJson())
        // the buffer handed back keeps the id it came in under
        assertEquals(JSON.parseObject("""{"type":"return","value":{"__uni_type":"Arraybuffer","value":5}}"""), JSON.parseObject(result.json))
        assertEquals(setOf(5), result.buffers!!.keys)
    }

    @Test
    fun badModuleFunctionOrArgumentAnswersTypeReturnWithErrMsg() {
        val owner = app.pageManager.stack.last()
        getCurrentPages()
        val page = tag("JSAble", "${owner.nativeHandle}")
        // Checks that an error reply has exactly the keys type and errMsg, then returns the
        // message.
        fun errMsg(options: String, buffers: Map<Int, ByteBuffer>? = null): Any? {
            val json = JSON.parseObject(JsonBridgeFacade.invokeSync("${owner.pageId}", options, reply, buffers).json)
            assertEquals(setOf("type", "errMsg"), json.keys)
            assertEquals("return", json["type"])
            return json["errMsg"]
        }
        assertEquals("module `noSuchModule` is not found", errMsg(call("noSuchModule", "takeByJs")))
        assertEquals("function `jsonBridgeProbe.giveByJs` is not found", errMsg(call("jsonBridgeProbe", "giveByJs")))
        val sheet = mapOf("itemList" to listOf("a"))
        // Arguments are counted from 1 in messages, so "many" in fourth place is argument 4.
        assertEquals("argument 4 of jsonBridgeProbe.takeByJs: String many is not a Number",
            errMsg(call("jsonBridgeProbe", "takeByJs", sheet, tag("Arraybuffer", 1), page, "many"), mapOf(1 to ByteBuffer.allocate(1))))
        // No side map is given, so id 9 cannot be resolved.
        assertEquals("argument 2 of jsonBridgeProbe.takeByJs: no array buffer 9",
            errMsg(call("jsonBridgeProbe", "takeByJs", sheet, tag("Arraybuffer", 9), page, 1)))
        assertEquals("argument 3 of jsonBridgeProbe.takeByJs: an object is not a UniPage",
            errMsg(call("jsonBridgeProbe", "takeByJs", sheet, tag("Arraybuffer", 1), emptyMap<String, Any>(), 1), mapOf(1 to ByteBuffer.allocate(1))))

        // An async call answers the same error through the callback, as a single return reply.
        JsonBridgeFacade.invokeAsync("${owner.pageId}", call("noSuchModule", "takeByJs"), reply)
        awaitReplies(1)
        assertEquals(listOf(JSONObject(mapOf("type" to "return", "errMsg" to "module `noSuchModule` is not found"))), repliesJson())
    }

    private class Size(val width: Int, val height: Int)
    /**
     * thumbnail can hold the same ArrayBuffer as pixels, to show a shared buffer is stored once.
     */
    private class Picture(val size: Size, val pixels: ArrayBuffer, val thumbnail: ArrayBuffer)
    private class Shot(val picture: Picture, val page: UniPage, val name: String)

    @Test
    fun resultListsEachBufferOnceByItsId() {
        /**
         * Setting the handle to 41 fixes the JSAble value expected below as "41".
         */
        val page = app.pageManager.stack.last().also { it.nativeHandle = 41L }
        val pixels = ArrayBuffer(ByteBuffer.wrap(byteArrayOf(9, 8)))
        val result = BridgeResultSerializer.serialize(ReturnResult(Shot(Picture(Size(2, 1), pixels, pixels), page, "s")))
        /**
         * Both fields hold one buffer, so it gets a single id; buffers from results get negative
         * ids, unlike the caller's positive 5, which keeps its own.
         */
        val id = result.buffers!!.keys.single()
        assertTrue(id < 0)
        assertEquals(JSON.parseObject("""{"type":"return","value":{"picture":{"size":{"width":2,"height":1},
            "pixels":{"__uni_type":"Arraybuffer","value":$id},"thumbnail":{"__uni_type":"Arraybuffer","value":$id}},
            "page":{"__uni_type":"JSAble","value":"41"},"name":"s"}}"""), JSON.parseObject(result.json))
        val stored = result.buffers!![id]!!
        /**
         * Reads by absolute index from 0, so the stored buffer must start at position 0 and hold
         * exactly the two bytes.
         */
        assertEquals(listOf<Byte>(9, 8), List(stored.remaining()) { stored.get(it) })
    }

    @Test
    fun aBeanListOrMapSharedByTwoPlacesIsWrittenAtBothAndACycleIsCut() {
        val size = Size(2, 1)
        val tags = listOf("a", "b")
        val meta = mapOf("by" to "me")
        val loop = HashMap<String, Any?>().also { it["self"] = it }
        // size, tags and meta each appear twice by reference, and loop contains itself.
        val result = BridgeResultSerializer.serialize(mapOf("first" to size, "second" to size, "tags" to tags, "again" to tags,
            "meta" to meta, "copy" to listOf(meta), "loop" to loop))
        // Shared objects are written out in full at every place, while the self-reference inside
        // loop becomes an empty object.
        assertEquals(JSON.parseObject("""{"first":{"width":2,"height":1},"second":{"width":2,"height":1},"tags":["a","b"],
            "again":["a","b"],"meta":{"by":"me"},"copy":[{"by":"me"}],"loop":{"self":{}}}"""), JSON.parseObject(result.json))
    }

    @Test
    fun elAndPageComeFromTheIdsAndBadIdsGiveNull() {
        val page = app.pageManager.stack.last()
        val element = page.createViewElement(false) as StyledElement
        // Takes the element's node id and the page id as strings and resolves them on access.
        val instance = ComponentPublicInstance("${element.nodeId}", "${page.pageId}")
        assertSame(element, instance.`$el`)
        assertSame(page, instance.`$page`)
        // An empty, zero or unknown id gives null for both lookups, with no exception.
        for (id in listOf("", "0", "9999")) {
            assertNull(ComponentPublicInstance("${element.nodeId}", id).`$page`)
            assertNull(ComponentPublicInstance("${element.nodeId}", id).`$el`)
            assertNull(ComponentPublicInstance(id, "${page.pageId}").`$el`)
        }
    }
}
