/*
 * Bridges a Fresco data source of closeable images to a BitmapListener. A finished result is
 * passed on as a fresh reference, while failure, a missing result or cancellation become onFail or
 * onCancel. The data source is closed once its result or failure has been read. A null listener
 * simply drops every outcome, and progress updates are ignored.
 */
package io.dcloud.uniappxv.adapter;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

import io.dcloud.uniappxv.runtime.BitmapListener;

public final class BitmapDataSubscriber implements DataSubscriber<CloseableReference<CloseableImage>> {

	public final BitmapListener listener;

	public BitmapDataSubscriber(BitmapListener listener) {
		this.listener = listener;
	}


	@Override
	public final void onNewResult(DataSource<CloseableReference<CloseableImage>> dataSource) {
		// Intermediate results are skipped, so only the final result reaches the listener.
		if (!dataSource.isFinished()) {
			return;
		}
		CloseableReference<CloseableImage> imageReference = dataSource.getResult();
		// The result is a clone of the data source's own reference, so the finished data source is
		// closed at once, releasing that reference; closing a finished one notifies no subscriber.
		dataSource.close();
		if (imageReference != null) {
			try {
				final CloseableImage closeableImage = imageReference.get();
				if (closeableImage == null) {
					if (listener != null) {
						listener.onFail("closeable image is null");
					}
				} else {
					if (listener != null) {
						// The listener receives its own clone and owns it; the local reference is
						// closed in the finally block either way.
						listener.onSuccess(imageReference.clone());
					}
				}
			} catch (Throwable t) {
				if (listener != null) {
					// Any throwable raised while reading the image or notifying success is
					// reported as a failure, using that throwable's message.
					listener.onFail(t.getMessage());
				}
			} finally {
				CloseableReference.closeSafely(imageReference);
			}
		} else {
			if (listener != null) {
				listener.onFail("image result is null");
			}
		}
	}

	@Override
	public final void onCancellation(DataSource<CloseableReference<CloseableImage>> dataSource) {
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	public final void onFailure(DataSource<CloseableReference<CloseableImage>> dataSource) {
		String msg = null;
		// The failure cause is read before the source is closed; with no cause, the listener
		// receives a null message.
		if (dataSource.getFailureCause() != null) {
			msg = dataSource.getFailureCause().getMessage();
		}
		dataSource.close();
		if (listener != null) {
			listener.onFail(msg);
		}
	}

	@Override
	public final void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {
	}
}
