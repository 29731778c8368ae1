/*
 * Reports the outcome of one image load on a Drawee-backed ImageView to an ImageLoadDispatcher,
 * tagged with the request id. On failure or on the final image, it first removes itself from the
 * view's pipeline controller, so later loads on that controller no longer reach it. It then
 * dispatches either false with an errMsg map, or the decoded and encoded sizes. Intermediate
 * images are only logged.
 */
package io.dcloud.uniappxv;

import android.graphics.drawable.Animatable;
import android.widget.ImageView;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import io.dcloud.uniappxv.utils.ValueHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ImageLoadListener extends BaseControllerListener {
	public final ImageView imageView;
	public final ImageLoadDispatcher callback;
	public final String requestId;

	public ImageLoadListener(ImageView imageView, ImageLoadDispatcher callback, String requestId) {
		this.imageView = imageView;
		this.callback = callback;
		this.requestId = requestId;
	}

	public final void onIntermediateImageSet(String id, Object imageInfo) {
		id.getClass();
		FLog.d("", "Intermediate image received");
	}

	public final void onFailure(String id, Throwable throwable) {
		id.getClass();
		throwable.getClass();
		// The cast requires the ImageView to be a DraweeView; any other ImageView throws
		// ClassCastException here.
		DraweeController controller = ((DraweeView) this.imageView).getController();
		PipelineDraweeController pipelineDraweeController = controller instanceof PipelineDraweeController ? (PipelineDraweeController) controller : null;
		if (pipelineDraweeController != null) {
			pipelineDraweeController.removeControllerListener(this);
		}
		FLog.e(ImageLoadListener.class, throwable, "Error loading %s", id);
		LinkedHashMap linkedHashMap = new LinkedHashMap();
		String message = throwable.getMessage();
		// A throwable with no message yields an empty errMsg rather than null.
		if (message == null) {
			message = "";
		}
		linkedHashMap.put("errMsg", message);
		if (this.callback != null) {
			this.callback.dispatch(this.requestId, false, linkedHashMap);
		}
	}

	public final void onFinalImageSet(String id, Object info, Animatable animatable) {
		ImageInfo imageInfo = (ImageInfo) info;
		id.getClass();
		DraweeController controller = ((DraweeView) this.imageView).getController();
		PipelineDraweeController pipelineDraweeController = controller instanceof PipelineDraweeController ? (PipelineDraweeController) controller : null;
		if (pipelineDraweeController != null) {
			pipelineDraweeController.removeControllerListener(this);
		}
		// A null info counts as a failure with a fixed message; nothing is dispatched when no
		// callback was given.
		if (imageInfo == null) {
			LinkedHashMap linkedHashMap = new LinkedHashMap();
			linkedHashMap.put("errMsg", "image info is null");
			if (this.callback != null) {
				this.callback.dispatch(this.requestId, false, linkedHashMap);
				return;
			}
			return;
		}
		HashMap hashMap = new HashMap();
		// The encoded sizes come from the image extras, with -1 passed to ValueHelper.getInt as
		// the fallback.
		int encodedHeight = ValueHelper.INSTANCE.getInt(imageInfo.getExtras().get("encoded_height"), -1);
		int encodedWidth = ValueHelper.INSTANCE.getInt(imageInfo.getExtras().get("encoded_width"), -1);
		hashMap.put("width", Integer.valueOf(imageInfo.getWidth()));
		hashMap.put("height", Integer.valueOf(imageInfo.getHeight()));
		hashMap.put("encoded_width", Integer.valueOf(encodedWidth));
		hashMap.put("encoded_height", Integer.valueOf(encodedHeight));
		if (this.callback != null) {
			// Success means a positive decoded width; a 0-width image still sends its sizes, but
			// flagged false.
			this.callback.dispatch(this.requestId, imageInfo.getWidth() > 0, hashMap);
		}
	}
}
