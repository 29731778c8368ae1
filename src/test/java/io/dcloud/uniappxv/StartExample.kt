package io.dcloud.uniappxv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.utils.ThreadManager
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageOptions
import uts.sdk.modules.DCloudUniDialogPage.openDialogPage
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch

/**
 * Starts the runtime under Robolectric as a device would: the Application, then
 * UniSimpleAppActivity with the appid given by -Dappid (default: the example app). Prints the page
 * stack and the top activity's view tree and saves its window as target/start.png. Then, as the
 * page's script would, it changes two fields of the first page (its title text and its list) and
 * opens the uni-modal page as a dialog page, printing the tree and saving target/start-2.png and
 * target/start-3.png after each step.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        // Without -Dappid the example app is started, so a plain test run needs no setup.
        val appId = System.getProperty("appid") ?: "__UNI__EXAMPLE"
        // setup() takes the activity through create, start and resume, as a device would at
        // launch. The "appid" extra picks which app it runs.
        Robolectric.buildActivity(UniSimpleAppActivity::class.java, Intent().putExtra("appid", appId)).setup()
        // The page stack and the views fill in only after the queued DOM and UI work has run, so
        // the printing has to wait until then.
        settle()
        val app = HostEngine.findAppByAppId(appId)
        println("app ${app?.appId} (runtime id ${app?.runtimeId}): page stack, bottom to top")
        app?.pageManager?.stack?.forEach { println("  page ${it.pageId} ${it.pageUrl} in ${it.pageActivity?.javaClass?.simpleName}") }
        show("start")
        // Without an app or a first page there is no page data, so the run stops here after the
        // first snapshot.
        val data = Bridge.pageData[app?.pageManager?.stack?.firstOrNull()?.pageId] ?: return
        // _setData is called on the DOM thread, the thread a page's script would run on.
        ThreadManager.runOnDom {
            data._setData("a", "Hello again")
            data._setData("c", UniSharedDataVFor(listOf("three", "one", "two", "four")))
        }
        settle()
        show("start-2")
        openDialogPage(OpenDialogPageOptions(url = "/uni_modules/uni-modal/pages/uniModal/uniModal?title=Notice&content=" +
            URLEncoder.encode("The list was reordered.", "UTF-8")))
        settle()
        show("start-3")
    }

    /**
     * Lets the DOM thread and then the UI thread finish what they were given, twice over, with a
     * pause for the image pipeline's threads.
     */
    private fun settle() = repeat(2) {
        // This waits until a task posted to the DOM thread has run. await() has no timeout, so a
        // blocked DOM thread hangs the run.
        CountDownLatch(1).also { done -> ThreadManager.runOnDom { done.countDown() } }.await()
        // The image pipeline's threads have no signal to wait on, so each round gives them a fixed
        // 300 ms.
        Thread.sleep(300)
        // This runs what the DOM work posted to the main looper. The second round catches work
        // that the UI posted back.
        ShadowLooper.idleMainLooper()
    }

    private fun show(name: String) {
        val top = UniActivityLifecycle.topActivity ?: return println("no activity")
        println("view tree of ${top.javaClass.simpleName}:")
        printTree(top.window.decorView, "  ")
        val root = top.window.decorView
        // createBitmap throws on a zero width or height, so a window that has not been laid out
        // still gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val png = File("target/$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved to ${png.absolutePath}")
    }

    private fun printTree(view: View, indent: String) {
        // Only a TextView adds its text, in quotes. Other views print an empty suffix.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} ${view.left},${view.top} ${view.width}x${view.height}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
