package io.dcloud.uniappxv

/** Versions read once from the assets' uni-app-x-vapor.properties by HostEngine.initEngine. */
object BuildInfo {
    /**
     * Both versions stay "unknown" until the properties have been loaded.
     */
    var propertiesLoaded = false
    var innerVersion = "unknown"
    var hxVersion = "unknown"
}
