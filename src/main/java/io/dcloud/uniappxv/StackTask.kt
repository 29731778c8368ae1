package io.dcloud.uniappxv

/** One queued page or dialog operation of a PageStack. */
fun interface StackTask {
    /**
     * The whole operation. run takes and returns nothing, so the task carries whatever it needs.
     */
    fun run()
}
