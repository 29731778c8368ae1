package io.dcloud.uniappxv

/** How many tasks of one render queue a pass ran, and how long they took. */
data class RenderTaskTiming(val name: String, val count: Int, val durationNanos: Long)
