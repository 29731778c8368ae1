package io.dcloud.uniappxv

import android.net.Uri

class UriResolver(val host: UniAppImpl) : AbstractMarker() {
    /**
     * 相对路径与 unifile:// 经 libraryLoader.resolvePath 解析；ASSET_PATH 前缀最终替换为 `asset:///`。
     * 空的相对路径直接返回空 Uri。
     */
    fun resolveUri(uri: Uri): Uri {
        var urlStr = uri.toString()
        if (uri.isRelative) {
            val path = uri.encodedPath
            // A relative Uri with an empty path returns an empty Uri before any resolving.
            if (path != null && path.length == 0) return Uri.parse("")
            val resolved = host.libraryLoader?.resolvePath(urlStr, true) ?: urlStr
            urlStr = if (resolved.startsWith(UniResource.ASSET_PATH)) {
                resolved.replace(UniResource.ASSET_PATH, "asset:///")
            } else resolved
            return Uri.parse(urlStr)
        }
        if (urlStr.startsWith("unifile://")) {
            urlStr = host.libraryLoader?.resolvePath(urlStr, true) ?: urlStr
        }
        if (urlStr.startsWith(UniResource.ASSET_PATH)) urlStr = urlStr.replace(UniResource.ASSET_PATH, "asset:///")
        return Uri.parse(urlStr)
    }
}
