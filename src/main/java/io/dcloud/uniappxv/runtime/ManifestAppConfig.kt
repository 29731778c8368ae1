package io.dcloud.uniappxv.runtime

/**
 * An app's config read from its manifest.json, when the app has no generated UniAppConfig class.
 */
class ManifestAppConfig(
    override val name: String,
    override val appid: String,
    override val versionName: String,
    override val versionCode: String,
    override val uniCompilerVersion: String
) : AppConfig()
