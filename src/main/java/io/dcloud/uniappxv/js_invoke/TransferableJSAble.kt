package io.dcloud.uniappxv.js_invoke

import java.util.concurrent.atomic.AtomicLong

/** A JSAble whose handle can be handed on; trackedHandleRef follows nativeHandle. */
interface TransferableJSAble : JSAble {
    /**
     * Atomic, so threads can read and swap the handle without a lock.
     */
    val trackedHandleRef: AtomicLong
}
