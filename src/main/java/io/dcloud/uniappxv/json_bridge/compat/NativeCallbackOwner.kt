package io.dcloud.uniappxv.json_bridge.compat

/** A reply function whose script end the native side holds and must free once no more replies come. */
interface NativeCallbackOwner : JSCallback {
    /** The last reply: invoke, then free. */
    fun invokeTerminal(result: Any?)

    /** The call is over: frees what it holds for this call. */
    fun releaseInvocation()
}
