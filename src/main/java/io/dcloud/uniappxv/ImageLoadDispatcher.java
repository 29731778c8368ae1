package io.dcloud.uniappxv;

import java.util.HashMap;

/**
 * Takes the outcome of an image load from ImageLoadListener: its request id, whether it
 * succeeded, and its parameters.
 */
public interface ImageLoadDispatcher {
    /**
     * params carries keys such as width, height and errMsg, as FallbackImageView reads them.
     */
    void dispatch(final String requestId, final boolean success, final HashMap params);
}
