/*
 * Image component node that owns the real image view and forwards attribute reads and writes to it
 * when that view is an ImageElement. createNativeView picks the view. A src value is applied on
 * the page's next tick unless the caller asks for it at once. onImageLoaded stores the image's
 * pixel size and re-runs layout on the last frame, so widthFix and heightFix can derive the box's
 * missing side. Any side that changes is sent back to the page layout on the DOM thread. Load and
 * error events go to the StyledElement found by nodeId.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.ImageErrorEventDetail
import io.dcloud.uniappxv.runtime.ImageLoadEventDetail
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.runtime.UniImageModeType
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * image 组件节点：持有真实的图片 View（扁平模式下可为 [ImageNode]，否则为 [FallbackImageView]），
 * 属性的读写都转发给它。
 */
class NativeImageNode(id: Int, context: Page) : NativeViewBase(id, context), UniNativeImageView {

	var nativeView: Any? = null

	override fun createNativeView(context: Context) {
		/* 扁平模式优先使用 ImageNode，条件不满足时退回 FallbackImageView */
		nativeView = if (shouldFlatten()) {
			// ImageNode is built only on Q or later; below that flattened stays null and
			// FallbackImageView takes its place.
			var flattened: Any? = null
			if (VersionUtils.isQOrLater()) {
				flattened = ImageNode(this)
			}
			if (flattened == null) {
				flattened = FallbackImageView(context, this)
			}
			flattened
		} else {
			FallbackImageView(context, this)
		}
	}

	override fun destroy() {
		super.destroy()
		(nativeView as? ImageElement)?.release()
	}

	override fun getHostView(): NativeViewElement? = nativeView as? NativeViewElement

	override fun getAndroidView(): View? = (nativeView as? NativeViewElement)?.androidView

	/* ========== UniNativeImageView ========== */

	override fun src(value: String) {
		// The one-argument form always takes the deferred path.
		src(value, true)
	}

	override fun src(value: String, await: Boolean) {
		// With await, the value is applied on the page's next tick; otherwise it is set at once.
		// If nativeView is not an ImageElement, neither path does anything.
		if (await) {
			context.runNextTick { applySrc(this, value) }
			return
		}
		(nativeView as? ImageElement)?.setCurrentSrc(value)
	}

	private fun applySrc(instance: NativeImageNode, value: String) {
		// nativeView is read when the tick runs, not when src was called.
		val view = instance.nativeView
		if (view is ImageElement) view.setCurrentSrc(value)
	}

	override fun handleAttribute(key: String, value: Any?): Boolean {
		// Only mode, src, lazy-load and fade-show are handled and return true; any other key
		// returns false.
		when (key) {
			"mode" -> {
				val mode = UniImageModeType.from(value)
				(nativeView as? ImageElement)?.mode = mode
				return true
			}
			"src" -> {
				src(ValueHelper.value2String(value), true)
				return true
			}
			"lazy-load" -> {
				lazyLoad(ValueHelper.toBoolean(value, true))
				return true
			}
			"fade-show" -> {
				fadeShow(ValueHelper.toBoolean(value))
				return true
			}
		}
		return false
	}

	override fun mode(value: Int) {
		(nativeView as? ImageElement)?.mode = value
	}

	override fun lazyLoad(value: Boolean) {
		(nativeView as? ImageElement)?.lazyLoad = ValueHelper.toBoolean(value, true)
	}

	override fun fadeShow(enable: Boolean) {
		(nativeView as? ImageElement)?.fadeShow = ValueHelper.toBoolean(enable, false)
	}

	// image: size and events
	/** The loaded image's width and height; widthFix and heightFix size the box's other side by them. */
	private var imageSize: IntArray? = null
	/**
	 * The last size passed to layout, kept so that onImageLoaded can lay the box out again once
	 * the image size is known.
	 */
	private var frame: LayoutSize? = null

	/** The frame the layout gives, with the other side of widthFix / heightFix taken from the image. */
	override fun layout(size: LayoutSize) {
		frame = size
		val image = imageSize
		val mode = (nativeView as? ImageElement)?.mode
		// Until the image reports a positive width and height, the frame is used unchanged; this
		// also keeps the divisions below off zero.
		if (image == null || image[0] <= 0 || image[1] <= 0) {
			super.layout(size)
			return
		}
		// padding: top, right, bottom, left
		val paddingH = padding[1] + padding[3]
		val paddingV = padding[0] + padding[2]
		val fixed = when (mode) {
			// Example: width 300, horizontal padding 20, vertical padding 10, image 800x600 gives
			// height 10 + 280*600/800 = 220.
			UniImageModeType.WIDTH_FIX -> size.copy(height = paddingV + (size.width - paddingH) * image[1] / image[0])
			// Example: height 210, vertical padding 10, horizontal padding 20, image 800x600 gives
			// width 20 + 200*800/600 = 286.
			UniImageModeType.HEIGHT_FIX -> size.copy(width = paddingH + (size.height - paddingV) * image[0] / image[1])
			else -> size
		}
		super.layout(fixed)
		// the page's layout takes the size the image gives the box, so the siblings follow
		if (fixed.height != size.height) ThreadManager.runOnDom { Bridge.updateElementStyleHeight(context.app.runtimeId, context.pageId, nodeId, ValueHelper.value2dip(fixed.height)) }
		if (fixed.width != size.width) ThreadManager.runOnDom { Bridge.updateElementStyleWidth(context.app.runtimeId, context.pageId, nodeId, ValueHelper.value2dip(fixed.width)) }
	}

	/** The image shows: the element hears load with its size, and the box follows widthFix / heightFix. */
	fun onImageLoaded(width: Int, height: Int) {
		// Stored before layout runs so that layout sees it.
		imageSize = intArrayOf(width, height)
		// If layout has not run yet, frame is null and the size is applied at the first layout
		// instead.
		frame?.let { layout(it) }
		element()?.dispatchEvent(UniImageLoadEvent(ImageLoadEventDetail(width, height)))
	}

	fun onImageError(errMsg: String) {
		element()?.dispatchEvent(UniImageErrorEvent(ImageErrorEventDetail(errMsg)))
	}

	/**
	 * Looked up on each call; when the node is missing or is not a StyledElement, the event is
	 * dropped.
	 */
	private fun element(): StyledElement? = page.getNodeById(nodeId) as? StyledElement

	/**
	 * Gives null for any other name, and for these four names when nativeView is not an
	 * ImageElement.
	 */
	override fun getAnyAttribute(name: String): Any? {
		return when (name) {
			"mode" -> UniImageModeType.toName((nativeView as? ImageElement)?.mode)
			"src" -> (nativeView as? ImageElement)?.currentSrc
			"lazy-load" -> (nativeView as? ImageElement)?.lazyLoad
			"fade-show" -> (nativeView as? ImageElement)?.fadeShow
			else -> null
		}
	}
}
