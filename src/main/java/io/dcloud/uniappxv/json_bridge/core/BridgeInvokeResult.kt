package io.dcloud.uniappxv.json_bridge.core

import java.nio.ByteBuffer

/** A serialized reply: its JSON, and the bytes of the array buffers it names by id (null for none). */
data class BridgeInvokeResult(val json: String, val buffers: Map<Int, ByteBuffer>?)
