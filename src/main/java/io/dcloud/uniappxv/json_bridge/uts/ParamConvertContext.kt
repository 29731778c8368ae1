/*
 * Immutable bundle of the reply callback, a keep-alive flag that is off by default, and
 * integer-keyed byte buffers.
 */
package io.dcloud.uniappxv.json_bridge.uts

import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import java.nio.ByteBuffer

data class ParamConvertContext(
    val replyCallback: JSCallback?,
    val keepAlive: Boolean = false,
    val buffers: Map<Int, ByteBuffer>? = null,
)
