package io.dcloud.uniappxv

/** A piece of a page's render work; the page's queues run it on the UI thread. */
fun interface RenderTask {
    /**
     * Takes and returns nothing. Because this is a fun interface, a lambda can stand in for it.
     */
    fun run()
}
