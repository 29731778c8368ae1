/*
 * Drives the launch activity and the page activities under Robolectric, then checks what the host
 * engine and the page manager hold afterwards. Every test starts the app through launch(). A test
 * may then push pages with pushPage() and build the activity that push asked for with
 * startedActivity(), in that order, because that activity is built from the intent the push caused
 * to be started. Every controller goes into one list, and endActivities() tears that list down
 * newest first after each test. The main looper is idled after each step so that posted work has
 * run before the asserts.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uts.Map
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Launch by appid, the page stack and its activities, back, and app onShow/onHide. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val appId = "__UNI__EXAMPLE"
    /**
     * Every activity built by launch() or startedActivity(), oldest first; endActivities() walks
     * it backwards.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()

    /**
     * setup() runs create, start and resume, with the id as the "appid" extra; the idle after it
     * runs the work the launch posts to the main looper.
     */
    private fun launch(id: String = appId): ActivityController<UniSimpleAppActivity> =
        Robolectric.buildActivity(UniSimpleAppActivity::class.java, Intent().putExtra("appid", id)).setup()
            .also { controllers.add(it); ShadowLooper.idleMainLooper() }

    /** Does what the engine does for a navigation: a new page, registered and pushed. */
    private fun pushPage(app: AppInstance, id: Int, dialogOwner: Page? = null): Page {
        val page = if (dialogOwner != null) DialogPage(app, id, "/pages/dialog", dialogOwner, Map())
        else Page(app, id, "/pages/detail/detail", 1, null, Map())
        // The page is registered before the push, as the engine does; later tests check that
        // closing or popping removes this entry.
        app.pageManager.pageMap[id] = page
        // Pushed with animationType none; the idle below runs the work the push posts.
        app.pageManager.pushPage(page, Map(mapOf("animationType" to "none")), null)
        ShadowLooper.idleMainLooper()
        return page
    }

    /** The page activity UniActivityManager started, created as Android would. */
    private fun startedActivity(): ActivityController<UniPageActivity> {
        // Takes, and so consumes, the next intent that the code under test asked the application
        // to start.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(UniPageActivity::class.java, intent).setup()
            .also { controllers.add(it); ShadowLooper.idleMainLooper() }
    }

    /** Ends the activities, newest first, as the system would; the app ends with its last one. */
    @After
    fun endActivities() {
        // Reset because missingConfigShowsTheLoadErrorInDebugBuilds turns the debug flag on, and
        // it would otherwise carry into later tests.
        APKConfig.DEBUG = false
        // Newest first, as the system would end them; an activity the test already destroyed, like
        // the detail activity in the back test, is skipped.
        controllers.asReversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun launchOpensTheFirstPageInThePageActivity() {
        val activity = launch().get()
        val app = HostEngine.findAppByAppId(appId)!!
        assertSame(app, HostEngine.currentApp)
        val page = app.pageManager.stack.single()
        assertEquals("/pages/index/index", page.pageUrl)
        assertSame(activity, page.pageActivity)
        assertSame(page.contentView, activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals("Example", page.contentView.navigationBar!!.titleView.text.toString())
        assertTrue(page.pageReady)
        // shouldKeepOnScreen is read only after a further idle, once the page is ready.
        ShadowLooper.idleMainLooper()
        assertFalse(activity.shouldKeepOnScreen)
    }

    @Test
    fun missingConfigShowsTheLoadErrorInDebugBuilds() {
        // With debug off, a failed load shows no dialog.
        launch("__UNI__MISSING")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        APKConfig.DEBUG = true
        val activity = launch("__UNI__MISSING").get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.uniappx_app_load_error_tips), shadowOf(dialog).message.toString())
        // The positive button finishes the activity, and the app that failed to load is never
        // registered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertNull(HostEngine.findAppByAppId("__UNI__MISSING"))
    }

    @Test
    fun aSecondLaunchOfALiveAppDoesNotStartItAgain() {
        launch()
        val app = HostEngine.findAppByAppId(appId)!!
        // A launch for an app already in the engine finishes its own activity at once and leaves
        // the running app with its single page.
        val second = launch().get()
        assertTrue(second.isFinishing)
        assertSame(app, HostEngine.findAppByAppId(appId))
        assertEquals(1, app.pageManager.stack.size)
    }

    @Test
    fun aRecreatedLaunchActivityGetsBackItsAppAndPageIds() {
        val controller = launch()
        val app = HostEngine.findAppByAppId(appId)!!
        val first = app.pageManager.stack.single()
        // A second page and its activity are opened, so the launch activity is recreated while it
        // is not on top.
        pushPage(app, 100)
        startedActivity()
        // After recreate() the new instance reports the same app id and first page id as before.
        controller.recreate()
        assertEquals(app.id, controller.get().appId)
        assertEquals(first.pageId, controller.get().pageId)
    }

    @Test
    fun pagesOpenInTheirOwnActivitiesAndDialogsQueueOverTheirPage() {
        launch()
        val app = HostEngine.findAppByAppId(appId)!!
        val detail = pushPage(app, 100)
        val detailActivity = startedActivity().get()
        assertSame(detail, detailActivity.page)
        assertEquals(listOf("/pages/index/index", "/pages/detail/detail"), app.pageManager.stack.map { it.pageUrl })
        assertSame(detail, app.pageManager.topPage())

        // Both dialogs name detail as their owner, so they queue in dialogs and use detail's
        // activity instead of starting a new one.
        val first = pushPage(app, 200, dialogOwner = detail) as DialogPage
        val second = pushPage(app, 201, dialogOwner = detail) as DialogPage
        assertSame(detailActivity, first.pageActivity)
        assertSame(second, app.pageManager.topPage())
        assertEquals(listOf(first, second), app.pageManager.dialogs)
        // No dialog transition is still marked busy once the looper is idle.
        assertFalse(app.pageManager.dialogBusy.get())

        // Popping the newer dialog unregisters it, makes the older one top again and takes its
        // view out of the hierarchy.
        app.pageManager.popPage(second, null, null)
        ShadowLooper.idleMainLooper()
        assertNull(app.pageManager.pageMap[201])
        assertSame(first, app.pageManager.topPage())
        assertNull(second.contentView.parent)
    }

    @Test
    fun backClosesTheTopPageAndLeavesTheFirstToItsActivity() {
        val launchActivity = launch().get()
        val app = HostEngine.findAppByAppId(appId)!!
        pushPage(app, 100)
        val detail = startedActivity()
        // Back on the detail activity only finishes it; the page leaves the stack and pageMap once
        // the activity is destroyed below.
        detail.get().onBackPressed()
        assertTrue(detail.get().isFinishing)
        detail.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("/pages/index/index"), app.pageManager.stack.map { it.pageUrl })
        assertNull(app.pageManager.pageMap[100])

        // With no listener the app does not take back itself; a listener that returns true takes
        // it, so back on the launch activity then does not finish it.
        assertFalse(app.handleBackButton())
        app.keyEventHandler.value.addListener("onBackButton") { true }
        launchActivity.onBackPressed()
        assertFalse(launchActivity.isFinishing)
    }

    @Test
    fun appHearsOnHideWhenItsActivitiesStopAndOnShowWhenOneStarts() {
        val controller = launch()
        val app = HostEngine.findAppByAppId(appId)!!
        val heard = ArrayList<String>()
        // The listeners only record the event type and return false.
        listOf("onShow", "onHide").forEach { type -> app.eventDispatcher.value.addListener(type) { heard.add(it.type); false } }
        val onPause: () -> Unit = { heard.add("activity paused") }
        // Added to a static list, so it is removed at the end to keep it out of later tests; the
        // asserted order shows it runs before onHide.
        UTSAndroidImpl.onPauseFuncList.add(onPause)
        controller.pause().stop()
        assertEquals(listOf("activity paused", "onHide"), heard)
        controller.restart().start().resume()
        assertEquals(listOf("activity paused", "onHide", "onShow"), heard)
        UTSAndroidImpl.onPauseFuncList.remove(onPause)
        // After resume the lifecycle no longer reports background.
        assertTrue(UniActivityLifecycle.isBackground.not())
    }
}
