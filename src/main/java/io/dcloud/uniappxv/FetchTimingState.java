/*
 * Fetch state for an encoded-image fetch that also carries three public timestamps for the
 * request: submitted, started and ended.
 */
package io.dcloud.uniappxv;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;

public final class FetchTimingState extends FetchState {
	public long submitTime;
	public long startTime;
	public long endTime;

	public FetchTimingState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
		super(consumer, producerContext);
	}
}
