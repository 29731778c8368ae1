package io.dcloud.uniappxv;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

public final class AnimatedCompositorCallback implements AnimatedImageCompositor.Callback {
	/**
	 * Always returns null, so no cached frame bitmap is ever given to the compositor.
	 */
	public final CloseableReference getCachedBitmap(int i) {
		return null;
	}

	public final void onIntermediateResult(int i, Bitmap bitmap) {
		bitmap.getClass();
	}
}
