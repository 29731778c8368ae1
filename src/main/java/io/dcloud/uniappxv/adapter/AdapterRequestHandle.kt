package io.dcloud.uniappxv.adapter

import java.io.Closeable

/** A request of ImageLoaderAdapter: closing it cancels the request and drops its result. */
class AdapterRequestHandle(val closeable: Closeable) : ImageLoaderAdapter.RequestHandle {
    override fun cancel() {
        // Frees whatever the closeable holds; for ImageLoaderAdapter that is its data source.
        closeable.close()
    }
}
