package io.dcloud.uniappxv.json_bridge.compat

/** The script's reply function of a bridge call: takes each reply (return value, callback call, error). */
fun interface JSCallback {
    /**
     * Can be called several times for one call: once per callback call, plus the return.
     */
    operator fun invoke(result: Any?)
}
