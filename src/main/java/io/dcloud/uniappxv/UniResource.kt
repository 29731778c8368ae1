package io.dcloud.uniappxv

/**
 * Path prefixes that scripts use for the app's files (see AppPaths.pathMap), and the root of the
 * APK's assets.
 */
object UniResource {
    /**
     * Each prefix ends in a slash, so a path is a prefix followed by a relative path.
     */
    const val USER_DATA_PATH = "unifile://usr/"
    const val CACHE_PATH = "unifile://cache/"
    const val APP_RESOURCE_PATH = "unifile://app/"
    const val UNI_STATIC_PATH = "unifile://uni-static/"
    const val SANDBOX_PATH = "unifile://sandbox/"
    /** Prefixes every other unifile:// path, so AppPaths.pathMap lists it last. */
    const val ANDROID_INTERNAL_SANDBOX_PATH = "unifile://"
    const val ASSET_PATH = "/android_asset/"
}
