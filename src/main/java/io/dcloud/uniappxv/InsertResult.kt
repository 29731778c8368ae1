package io.dcloud.uniappxv

/** A search for a view index: whether the target was found, the index, the views counted. */
data class InsertResult(val found: Boolean, val index: Int, val count: Int)
