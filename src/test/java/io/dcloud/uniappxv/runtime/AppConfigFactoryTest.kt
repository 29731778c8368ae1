/*
 * Checks how AppConfigFactory.create builds an app's config from its appid. A generated config
 * class wins first. Only while APKConfig.DEBUG is set, a manifest.json under the app's data
 * directory comes next, and the assets copy after that. When none of these gives a valid manifest,
 * create returns null. resetDebug clears the global DEBUG flag after every test, so each test
 * starts outside debug mode.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.APKConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppConfigFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun writeDebugManifest(appId: String, json: String) {
        // The data directory is the parent of filesDir, and the manifest goes to
        // apps/<appId>/www/manifest.json inside it.
        val root = context.filesDir.parentFile!!
        File(root, "apps/$appId/www").apply { mkdirs() }.resolve("manifest.json").writeText(json)
    }

    /**
     * extra is spliced in just before the closing brace, so it must start with a comma to keep the
     * JSON valid.
     */
    private fun manifest(name: String, versionName: String = "2.0", extra: String = "") =
        """{"id":"x","name":"$name","version":{"name":"$versionName","code":"2"},"uni-app-x":{"compilerVersion":"4.1"}$extra}"""

    @After
    fun resetDebug() {
        APKConfig.DEBUG = false
    }

    @Test
    fun generatedClassWinsOverManifest() {
        APKConfig.DEBUG = true
        writeDebugManifest("__UNI__GEN", manifest("From manifest"))
        val config = AppConfigFactory.create(context, "__UNI__GEN")!!
        assertEquals("Generated", config.name)
        assertEquals(false, config.dynamicRender)
    }

    @Test
    fun debugBuildReadsTheDataDirManifestBeforeTheAssets() {
        writeDebugManifest("__UNI__EXAMPLE", manifest("Debug copy"))
        // With DEBUG still false the data-directory copy is ignored and the assets' manifest is
        // read.
        assertEquals("Example", AppConfigFactory.create(context, "__UNI__EXAMPLE")!!.name)
        APKConfig.DEBUG = true
        val config = AppConfigFactory.create(context, "__UNI__EXAMPLE")!!
        assertEquals("Debug copy", config.name)
        assertEquals("__UNI__EXAMPLE", config.appid)
        assertEquals(true, config.dynamicRender)
    }

    @Test
    fun manifestWithoutARequiredFieldIsRefused() {
        APKConfig.DEBUG = true
        // A blank version name counts as missing. The refused debug copy falls back to the assets,
        // and an appid with no assets copy gives null.
        writeDebugManifest("__UNI__EXAMPLE", manifest("Broken", versionName = " "))
        assertEquals("Example", AppConfigFactory.create(context, "__UNI__EXAMPLE")!!.name)
        writeDebugManifest("__UNI__NONE", manifest("Broken", versionName = ""))
        assertNull(AppConfigFactory.create(context, "__UNI__NONE"))
    }

    @Test
    fun splashThemeAndOrientationAreRead() {
        APKConfig.DEBUG = true
        writeDebugManifest("__UNI__STYLE", manifest("Styled", extra = ""","app":{"defaultAppTheme":"light"},
            "app-android":{"defaultAppTheme":" dark ","distribute":{"globalStyle":{"pageOrientation":"landscape"},
            "splashScreens":{"default":{"autoClose":"onAdReady","delay":{"ms":300}}}}}"""))
        val config = AppConfigFactory.create(context, "__UNI__STYLE")!!
        // app-android's theme wins over app's, with its spaces trimmed. The splash map keeps its
        // numbers as Int.
        assertEquals("dark", config.defaultAppTheme)
        assertEquals("landscape", config.pageOrientation)
        assertEquals("onAdReady", config.splashScreen!!["autoClose"])
        assertEquals(300, (config.splashScreen!!["delay"] as Map<*, *>)["ms"])
        writeDebugManifest("__UNI__STYLE", manifest("Plain", extra = ""","app":{"defaultAppTheme":"dark"}"""))
        val plain = AppConfigFactory.create(context, "__UNI__STYLE")!!
        // Without app-android the theme comes from app, the orientation is portrait and there is
        // no splash screen; create picks up the rewritten file.
        assertEquals("dark", plain.defaultAppTheme)
        assertEquals("portrait", plain.pageOrientation)
        assertNull(plain.splashScreen)
    }
}
