/*
 * Builds an AppConfig for an app id, first by creating a generated UniAppConfig class through
 * reflection and, when that yields nothing, by parsing manifest.json. Debug builds try the
 * manifest in the app's private data directory before the bundled asset. Each failing source is
 * logged and the next is tried, and null is returned only after all fail. Parsing requires name,
 * version name, version code and compiler version, then copies splash screen, theme and
 * orientation onto a ManifestAppConfig.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.ReflectionUtils
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用配置工厂。
 * 优先通过反射创建生成的配置类，失败时从 manifest 解析配置。
 */
internal object AppConfigFactory {
    fun create(context: Context, appId: String): AppConfig? {
        loadReflectedConfig(appId)?.let { return it }
        return resolveManifestConfig(context, appId)
    }

    private fun loadReflectedConfig(appId: String): AppConfig? {
        // The class name is the app package from ValueHelper plus .UniAppConfig. An instance that
        // is not an AppConfig becomes null through the safe cast without any log, and only an
        // Exception, not an Error, is caught before the fallback.
        val targetClassName = "${ValueHelper.getUniAppPackage(appId)}.UniAppConfig"
        return try {
            ReflectionUtils.newInstance(targetClassName, emptyArray(), emptyArray()) as? AppConfig
        } catch (error: Exception) {
            UniLog.w(
                "AppConfigFactory",
                "create config by reflection failed, fallback to manifest: $targetClassName",
                error
            )
            null
        }
    }

    /**
     * 生成类缺失时从 manifest 解析配置。
     * 调试模式下优先读取应用私有目录中的 manifest，之后读取 assets 中的 manifest。
     */
    private fun resolveManifestConfig(context: Context, appId: String): AppConfig? {
        // These paths are gathered only so the final error can list every location that was tried.
        val attempts = mutableListOf<String>()
        if (APKConfig.DEBUG) {
            val debugManifestFile = debugManifestFile(context, appId)
            attempts.add(debugManifestFile.path)
            loadDebugManifest(debugManifestFile, appId)?.let { return it }
        }

        val assetManifestPath = "apps/$appId/www/manifest.json"
        attempts.add("asset:///$assetManifestPath")
        loadAssetManifest(context, assetManifestPath, appId)?.let { return it }

        UniLog.e(
            "AppConfigFactory",
            "manifest not found for appId=$appId, candidates=${attempts.joinToString()}"
        )
        return null
    }

    private fun debugManifestFile(context: Context, appId: String): File {
        // The parent of filesDir is the app data directory, so a debug manifest lives at
        // <data>/apps/<appId>/www/manifest.json; filesDir itself is used as the root only if it
        // has no parent.
        val root = context.filesDir.parentFile?.path ?: context.filesDir.path
        return File(File(root, "apps/$appId"), "www/manifest.json")
    }

    private fun loadDebugManifest(file: File, appId: String): AppConfig? {
        if (!file.exists() || !file.isFile) {
            UniLog.w("AppConfigFactory", "debug manifest missing: ${file.path}")
            return null
        }
        return try {
            parseManifest(file.readText(), appId, file.path)
        } catch (error: Exception) {
            UniLog.e("AppConfigFactory", "read debug manifest failed: ${file.path}", error)
            null
        }
    }

    private fun loadAssetManifest(context: Context, assetPath: String, appId: String): AppConfig? {
        return try {
            // use closes the reader even when reading fails, and a missing asset throws, is logged
            // as a warning and gives null.
            val text = context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseManifest(text, appId, "asset:///$assetPath")
        } catch (error: Exception) {
            UniLog.w("AppConfigFactory", "read asset manifest failed: $assetPath", error)
            null
        }
    }

    private fun parseManifest(text: String, appId: String, source: String): AppConfig? {
        try {
            val root = JSONObject(text)
            val manifestId = root.optString("id").trim()
            val name = root.optString("name").trim()
            val version = root.optJSONObject("version")
            val uniApp = root.optJSONObject("uni-app-x")
            val app = root.optJSONObject("app")
            val androidApp = root.optJSONObject("app-android")
            val distribute = androidApp?.optJSONObject("distribute")
            val globalStyle = distribute?.optJSONObject("globalStyle")

            // Absent keys give empty strings, which the required-field check below treats as
            // missing.
            val versionName = version?.optString("name")?.trim().orEmpty()
            val versionCode = version?.optString("code")?.trim().orEmpty()
            val compilerVersion = uniApp?.optString("compilerVersion")?.trim().orEmpty()
            // The Android section wins over the shared app section: an empty app-android value
            // with an app value of "dark" gives "dark", and the result is null when neither is
            // set.
            val defaultAppTheme = listOf(
                optTrimmedString(androidApp, "defaultAppTheme"),
                optTrimmedString(app, "defaultAppTheme")
            ).firstNotNullOfOrNull { if (it.isNullOrBlank()) null else it.trim() }
            val pageOrientation = optTrimmedString(globalStyle, "pageOrientation")
            // A missing or blank manifest id is treated as matching the launch id.
            val effectiveAppId = manifestId.ifEmpty { appId }

            // Every absent field is collected so that one log line names them all, and any gap
            // rejects the whole manifest.
            val missing = buildList {
                if (name.isEmpty()) add("name")
                if (versionName.isEmpty()) add("version.name")
                if (versionCode.isEmpty()) add("version.code")
                if (compilerVersion.isEmpty()) add("uni-app-x.compilerVersion")
            }
            if (missing.isNotEmpty()) {
                UniLog.e(
                    "AppConfigFactory",
                    "manifest missing required fields for appId=$appId from $source: ${missing.joinToString()}"
                )
                return null
            }
            if (effectiveAppId != appId) {
                UniLog.w(
                    "AppConfigFactory",
                    "manifest id mismatch, launch appId=$appId manifestId=$effectiveAppId source=$source"
                )
            }

            // The launch appId is stored even when the manifest id differs, a mismatch that is
            // only warned about above.
            return ManifestAppConfig(
                name = name,
                appid = appId,
                versionName = versionName,
                versionCode = versionCode,
                uniCompilerVersion = compilerVersion
            ).apply {
                // Only distribute.splashScreens.default is copied, converted to plain maps and
                // lists; without it the splash screen stays null.
                distribute?.optJSONObject("splashScreens")
                    ?.optJSONObject("default")
                    ?.let { splashScreen = toMap(it) }
                defaultAppTheme?.let { this.defaultAppTheme = it }
                pageOrientation?.let { this.pageOrientation = it }
                // dynamicRender is always enabled for manifest-based configs, unlike the false
                // default in AppConfig.
                dynamicRender = true
            }
        } catch (error: Exception) {
            UniLog.e("AppConfigFactory", "parse manifest failed for appId=$appId from $source", error)
            return null
        }
    }

    private fun optTrimmedString(json: JSONObject?, name: String): String? {
        // Returns null for a missing object, a missing key or a whitespace-only value, so callers
        // keep the AppConfig defaults.
        return json?.optString(name)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun toMap(json: JSONObject): Map<String, Any> {
        val result = linkedMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys whose value is null or JSONObject.NULL are dropped from the map, while
            // toPlainValue keeps null entries inside arrays, so {"a":null,"b":[1,null]} becomes a
            // map holding only b with [1, null].
            toPlainValue(json.opt(key))?.let { result[key] = it }
        }
        return Map(result)
    }

    private fun toPlainValue(value: Any?): Any? {
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is JSONObject -> toMap(value)
            is JSONArray -> ArrayList<Any?>(value.length()).also { list ->
                for (i in 0 until value.length()) list.add(toPlainValue(value.opt(i)))
            }
            else -> value
        }
    }
}
