package io.dcloud.uniappxv.js_invoke

/** A native object that scripts also hold: nativeHandle is the script object's handle, 0 for none. */
interface JSAble {
    /**
     * The bridge finds pages by this handle; a handle of 0 never matches one.
     */
    var nativeHandle: Long
}
