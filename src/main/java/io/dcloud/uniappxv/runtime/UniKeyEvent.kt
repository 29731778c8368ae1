package io.dcloud.uniappxv.runtime

/** A hardware key event: the event type, the Android key code and the key's name ("back", ...). */
class UniKeyEvent(val type: String, val keyCode: Int, val key: String)
