package io.dcloud.uniappxv.interfaces

/** A callback that answers a code and its data with a value. */
interface ICallBack {
    /**
     * What a code means, and what is returned, is up to each caller and implementer.
     */
    fun onCallBack(code: Int, data: Any?): Any?
}
