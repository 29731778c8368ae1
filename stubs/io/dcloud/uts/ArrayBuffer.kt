// Stand-in for the script runtime library's ArrayBuffer: written from its callers in this project.
package io.dcloud.uts

import java.nio.ByteBuffer

/** A script ArrayBuffer over a native ByteBuffer. */
class ArrayBuffer(private val buffer: ByteBuffer) {
    /** The backing buffer itself (not a copy), so native code sees the script's bytes. */
    fun toByteBuffer(): ByteBuffer = buffer
}
