/*
 * Callback for an animated-image compositor that reports no cached frame bitmap and ignores each
 * intermediate frame, apart from rejecting a null bitmap.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

public final class AnimatedCompositorCallback implements AnimatedImageCompositor.Callback {
	public final CloseableReference getCachedBitmap(int frameNumber) {
		return null;
	}

	public final void onIntermediateResult(int frameNumber, Bitmap bitmap) {
		bitmap.getClass();
	}
}
