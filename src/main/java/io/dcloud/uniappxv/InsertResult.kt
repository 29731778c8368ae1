package io.dcloud.uniappxv

/** A search for a view index: a whether the target was found, b the index, c the views counted. */
data class InsertResult(val a: Boolean, val b: Int, val c: Int)
