/*
 * Launches the example app before each test and checks what script-facing calls return against
 * that running app. It covers the page stack and launch options, how event listeners behave,
 * opening and closing a dialog page with its callbacks, and the runtime versions the platform host
 * reports. The app is whichever one HostEngine reports as current right after launch, so every
 * assertion reads state from that one instance.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.js_invoke.Emitter
import io.dcloud.uniappxv.js_invoke.getCurrentPages
import io.dcloud.uniappxv.js_invoke.getLaunchOptionsSync
import io.dcloud.uts.IUTSAndroid
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import uts.sdk.modules.DCloudUniDialogPage.CloseDialogPageOptions
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageOptions
import uts.sdk.modules.DCloudUniDialogPage.closeDialogPage
import uts.sdk.modules.DCloudUniDialogPage.openDialogPage

/** What scripts call: the page stack, launch options, the event bus, dialog pages and the platform API. */
@RunWith(RobolectricTestRunner::class)
class ScriptApiTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var app: AppInstance

    @Before
    fun launch() {
        controller = launchExample()
        // The double-bang fails setup at once when no app became current after the launch.
        app = HostEngine.currentApp!!
    }

    @After
    fun end() {
        controller.end()
    }

    @Test
    fun pagesAndLaunchOptionsComeFromTheRunningApp() {
        // getCurrentPages is turned into a list so it is compared by contents, in stack order,
        // with the page manager's stack.
        assertEquals(app.pageManager.stack, getCurrentPages().toList())
        assertEquals("pages/index/index", getLaunchOptionsSync()["path"])
    }

    @Test
    fun eventBusCallsOnListenersEachTimeAndOnceListenersOnce() {
        val heard = ArrayList<String>()
        val id = Emitter.on("ping") { n: Any? -> heard.add("on $n") }
        Emitter.once("ping") { n: Any? -> heard.add("once $n") }
        Emitter.emit("ping", 1)
        Emitter.emit("ping", 2)
        Emitter.off("ping", id)
        Emitter.emit("ping", 3)
        // Trace: emit 1 runs both listeners, the on listener first. By emit 2 the once listener is
        // gone. After off with the id that on returned, emit 3 reaches nobody.
        assertEquals(listOf("on 1", "once 1", "on 2"), heard)
    }

    @Test
    fun dialogPageOpensOverTheTopPageAndCloses() {
        val owner = app.pageManager.stack.last()
        val heard = ArrayList<String>()
        val dialog = openDialogPage(OpenDialogPageOptions(url = "/pages/detail/detail?id=1",
            success = { heard.add(it.errMsg) }, complete = { heard.add("complete") })) as DialogPage
        // Opening completes on the main looper, so the looper is idled before the dialog is
        // checked.
        ShadowLooper.idleMainLooper()
        assertSame(owner, dialog.page)
        assertSame(owner.pageActivity, dialog.pageActivity)
        assertSame(dialog, app.pageManager.topPage())
        assertTrue(dialog.contentView.isAttachedToWindow)

        closeDialogPage(CloseDialogPageOptions(animationType = "none", success = { heard.add(it.errMsg) }))
        ShadowLooper.idleMainLooper()
        assertSame(owner, app.pageManager.topPage())
        // The order is pinned: open's success, then open's complete, then close's success.
        assertEquals(listOf("openDialogPage:ok", "complete", "closeDialogPage:ok"), heard)

        val failed = ArrayList<String>()
        // For a url with no page, the fail callback runs with its message and the call then
        // throws; both are pinned here.
        assertThrows(NullPointerException::class.java) {
            openDialogPage(OpenDialogPageOptions(url = "pages/none", fail = { failed.add(it.errMsg) }))
        }
        assertEquals(listOf("openDialogPage: fail, page `pages/none` is not found"), failed)
    }

    @Test
    fun platformApiGivesTheRuntimeVersionsThatStartLoaded() {
        // host is read as a static field by reflection, which is why get takes null.
        val host = UTSAndroid::class.java.getDeclaredField("host").apply { isAccessible = true }.get(null) as IUTSAndroid
        assertEquals(BuildInfo.innerVersion, host.getInnerVersion())
        assertEquals(BuildInfo.hxVersion, host.getUniRuntimeVersion())
    }
}
