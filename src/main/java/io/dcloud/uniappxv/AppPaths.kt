package io.dcloud.uniappxv

import android.app.Application
import android.content.Context
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.utils.ValueHelper
import java.io.File

class AppPaths(
    application: Application,
    val appId: String,
    config: AppConfig
) {
    val context: Context = application
    /**
     * orEmpty turns a missing config value into an empty string, so these three fields are never
     * null.
     */
    val versionName: String = config.versionName.orEmpty()
    val versionCode: String = config.versionCode.orEmpty()
    val uniCompilerVersion: String = config.uniCompilerVersion.orEmpty()

    /**
     * files 目录的父目录；取不到时退回 files 目录本身
     */
    val dataDir: String by lazy {
        context.filesDir.parentFile?.canonicalPath ?: context.filesDir.canonicalPath
    }

    /**
     * 沙箱目录，与 dataDir 相同
     */
    val sandboxDir: String by lazy {
        dataDir
    }

    val filesDir: String by lazy {
        context.filesDir.canonicalPath
    }

    val cacheDir: String by lazy {
        context.cacheDir.canonicalPath
    }

    /**
     * In debug builds this is a writable directory under dataDir, which init creates. Otherwise it
     * is an /android_asset path that is never created on disk.
     */
    val appDir: String by lazy {
        if (APKConfig.DEBUG) {
            debugAppDir
        } else {
            "/android_asset/apps/${appId}"
        }
    }

    /**
     * 应用目录下的 www 资源目录
     */
    val wwwDir: String by lazy {
        "$appDir/www/"
    }

    private val debugAppDir: String by lazy {
        "$dataDir/apps/${appId}"
    }

    /**
     * mapOf keeps insertion order, and resolvePath takes the first key that the path starts with,
     * so the order of these entries decides which root wins.
     */
    val pathMap: Map<String, String> by lazy {
        mapOf(
            UniResource.USER_DATA_PATH to filesDir,
            UniResource.CACHE_PATH to cacheDir,
            UniResource.APP_RESOURCE_PATH to wwwDir,
            UniResource.UNI_STATIC_PATH to "${UniResource.ASSET_PATH}uni-static/",
            UniResource.SANDBOX_PATH to sandboxDir,
            UniResource.ANDROID_INTERNAL_SANDBOX_PATH to dataDir,
        )
    }

    init {
        if (APKConfig.DEBUG) {
            File(appDir).mkdirs()
        }
        File(cacheDir).mkdirs()
    }

    fun resolveSnapshotPath(pageId: String): String {
        return "$cacheDir/uni-snapshot/$pageId"
    }

    fun resolveLocalPath(path: String, escaped: Boolean): String? {
        val roots = listOf(dataDir, appDir)
        // The path is already absolute under a root, so it needs no rewriting.
        if (roots.any { path.startsWith(it) }) {
            return if (escaped) "file://$path" else path;
        }
        val sep = File.separator
        val match = roots.any {
            path.startsWith(it.removePrefix(sep))
        }
        if (match) {
            val newPath = sep + path
            return if (escaped) "file://$newPath" else newPath
        } else {
            return null
        }
    }

    fun resolvePath(path: String, escapeScheme: Boolean): String {
        if (path.startsWith("file://")) {
            if (escapeScheme) {
                return path;
            } else {
                return path.removePrefix("file://")
            }
        } else {
            val localPath = resolveLocalPath(path, escapeScheme)
            if (localPath != null) {
                return localPath
            }
            if (ValueHelper.isNetPath(path) || path.startsWith("content://")) {
                return path;
            }
        }
        // Taken from the original path, because canonicalPath below drops any trailing slash.
        val tailSlash = path.endsWith("/") || path.endsWith(File.separator)
        val entry = pathMap.entries.find { entry ->
            path.startsWith(entry.key)
        }
        var subPath = if (entry != null) {
            path.substring(entry.key.length)
        } else {
            path
        }
        val rootDir = (entry?.value ?: wwwDir)

        if (subPath.startsWith(File.separator)) {
            subPath = subPath.removePrefix(File.separator)
        }
        // Only leading "../" segments are stripped here, so "../../img/a.png" becomes "img/a.png".
        // Inner ".." segments are left for canonicalPath to resolve.
        while (subPath.startsWith("../")) {
            subPath = subPath.removePrefix("../")
        }
        if (rootDir.startsWith(UniResource.ASSET_PATH)) {
            val sep = "/"
            val assetRoot = rootDir.let {
                if (it.endsWith(sep))
                    it
                else
                    it + sep
            }
            return assetRoot + subPath.removePrefix(sep)
        }


        val sanitized = File(rootDir, subPath).canonicalPath.let {
            if (escapeScheme) {
                "file://$it"
            } else {
                it
            }
        }


        // The trailing slash is restored when the caller gave one, or when the path is exactly a
        // pathMap key. For example, passing UniResource.USER_DATA_PATH alone yields filesDir with
        // a "/" appended.
        return if (pathMap.contains(path) || tailSlash) {
            sanitized.let { if (it.endsWith("/")) it else "$it/" }
        } else {
            sanitized
        }
    }
}
