package io.dcloud.uniappxv.json_bridge.uts

/** A module function's return value as the script receives it: {type: "return", value}. */
class ReturnResult(val value: Any?) {
    /**
     * A LinkedHashMap keeps "type" ahead of "value" when the map is written out.
     */
    fun toJSON(): Any? = linkedMapOf("type" to "return", "value" to value)
}
