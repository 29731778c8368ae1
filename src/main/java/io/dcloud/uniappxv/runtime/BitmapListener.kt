package io.dcloud.uniappxv.runtime

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage

/** The outcome of one image request (BitmapDataSubscriber); onSuccess's reference is the listener's to close. */
interface BitmapListener {
    fun onSuccess(reference: CloseableReference<CloseableImage>)

    /**
     * msg may be null, so a failure does not always carry a message.
     */
    fun onFail(msg: String?)

    fun onCancel()
}
