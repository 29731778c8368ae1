package uni.UNIGEN

import io.dcloud.uniappxv.runtime.AppConfig

/** What the app compiler generates for appid __UNI__GEN. */
class UniAppConfig : AppConfig() {
    /**
     * This appid matches AppConfigFactoryTest's, so the factory picks this class over a manifest.
     */
    override val appid = "__UNI__GEN"
    override val name = "Generated"
    override val uniCompilerVersion = "4.0"
    override val versionCode = "1"
    override val versionName = "1.0"
}
