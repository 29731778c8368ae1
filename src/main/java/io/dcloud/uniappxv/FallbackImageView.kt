/*
 * Every src change, layout, attach, lazy-load toggle and pre-draw pass leads to load, which builds
 * at most one Fresco controller per src because the requested flag blocks it until setCurrentSrc
 * or reload clears it. The controller's listener reports the decoded size, or an error message,
 * back to the owning NativeImageNode. Mode and fade settings go straight onto the Drawee
 * hierarchy. The layout size is applied to the view, while the parent, z-index and fixed values
 * are only stored for callers to read back.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeView

/**
 * The `<image>` as an Android view: a Drawee view that shows src through the app's image pipeline,
 * scaled by mode. With lazy-load it waits until it comes within half a screen of the screen.
 */
class FallbackImageView(context: Context, private val owner: NativeImageNode) :
    DraweeView<GenericDraweeHierarchy>(context), ImageElement {

    private var currentSrc: String? = null
    private var mode = 0
    private var fadeShow = false
    private var lazyLoad = false
    /** Whether the pipeline was asked for currentSrc. */
    private var requested = false
    private var size: LayoutSize? = null
    private var parentNode: ParentNode? = null
    private var realParent: ViewGroup? = null
    private var zIndexValue = 0
    private var fixedValue = false
    /**
     * Runs before every draw while attached, so a lazy image starts loading once scrolling brings
     * it near the screen; it returns true so the draw goes on.
     */
    private val nearScreenCheck = ViewTreeObserver.OnPreDrawListener {
        load()
        true
    }

    init {
        hierarchy = GenericDraweeHierarchyBuilder(context.resources)
            .setFadeDuration(0)
            .setActualImageScaleType(scaleType(mode))
            .build()
    }

    override fun getCurrentSrc(): String? = currentSrc

    override fun setCurrentSrc(src: String) {
        // Setting the same src again does nothing, so the request is not restarted.
        if (src == currentSrc) return
        currentSrc = src
        // A new src must be requested again, even if the previous one already was.
        requested = false
        if (src.isEmpty()) {
            // An empty src drops the controller, which clears the image, and requests nothing.
            controller = null
            return
        }
        load()
    }

    override fun reload() {
        requested = false
        load()
    }

    /** Asks the pipeline for currentSrc once, with lazy-load only when near the screen. */
    private fun load() {
        val src = currentSrc
        // && binds tighter than ||, so the near-screen test applies only when lazyLoad is on.
        if (requested || src.isNullOrEmpty() || lazyLoad && !isNearScreen()) return
        requested = true
        // The page's uriRewriter turns src into the uri that the pipeline fetches.
        val uri = owner.page.app.uriRewriter.resolveUri(Uri.parse(src))
        val listener = ImageLoadListener(this, { _, success, params ->
            if (success) {
                // A success hands the owner the width and height from the listener's params.
                owner.onImageLoaded(params["width"] as Int, params["height"] as Int)
            } else {
                // A failure without an errMsg gets a message that names the resolved uri.
                owner.onImageError(params["errMsg"] as? String ?: "image has no size: $uri")
            }
        }, "load")
        // setOldController lets Fresco reuse the current controller where it can, instead of
        // building a fresh one.
        controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setOldController(controller)
            .setAutoPlayAnimations(true)
            .setControllerListener(listener)
            .build()
    }

    private fun isNearScreen(): Boolean {
        // A detached, hidden, or zero-by-zero view counts as far away, so a lazy image keeps
        // waiting.
        if (!isAttachedToWindow || !isShown || width == 0 && height == 0) return false
        val location = IntArray(2)
        getLocationOnScreen(location)
        val screen = resources.displayMetrics
        // Example: on a 1080×2400 screen the margins are 540 and 1200, so a view is near when its
        // left edge is below 1620, its right edge is past −540, its top is below 3600 and its
        // bottom is past −1200.
        val marginX = screen.widthPixels / 2
        val marginY = screen.heightPixels / 2
        return location[0] < screen.widthPixels + marginX && location[0] + width > -marginX &&
            location[1] < screen.heightPixels + marginY && location[1] + height > -marginY
    }

    override fun getMode(): Int = mode

    override fun setMode(mode: Int) {
        this.mode = mode
        hierarchy.setActualImageScaleType(scaleType(mode))
    }

    override fun getFadeShow(): Boolean = fadeShow

    override fun setFadeShow(fadeShow: Boolean) {
        this.fadeShow = fadeShow
        // Fading in lasts 300 ms; without fadeShow the image appears at once.
        hierarchy.fadeDuration = if (fadeShow) FADE_DURATION else 0
    }

    override fun getLazyLoad(): Boolean = lazyLoad

    override fun setLazyLoad(lazyLoad: Boolean) {
        this.lazyLoad = lazyLoad
        // Turning lazy-load off lets a waiting image load at once; turning it on does not cancel a
        // request already made.
        load()
    }

    override fun release() {
        // requested stays set, so a later load does nothing until src changes or reload runs.
        controller = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on attach and removed on detach or destroy, so the check runs only while the view
        // is in a window.
        viewTreeObserver.addOnPreDrawListener(nearScreenCheck)
        load()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(nearScreenCheck)
        super.onDetachedFromWindow()
    }

    override fun setLayoutSize(size: LayoutSize) {
        this.size = size
        // The view is measured and placed exactly in the given box; load then runs, because the
        // new size may bring a lazy image near the screen.
        measure(MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY))
        layout(size.x, size.y, size.x + size.width, size.y + size.height)
        load()
    }

    override fun getLayoutSize(): LayoutSize? = size

    override fun setParentView(view: ParentNode?) {
        parentNode = view
    }

    override fun getParentView(): ParentNode? = parentNode

    override fun setRealParentView(view: ViewGroup?) {
        realParent = view
    }

    override fun getRealParentView(): ViewGroup? = realParent

    override fun isRealNativeView(): Boolean = true

    /** DraweeView's: attaches the controller, which starts the request. */
    public override fun onAttach() {
        super.onAttach()
    }

    public override fun onDetach() {
        super.onDetach()
    }

    override fun destroy() {
        // Only the pre-draw listener is removed here; the controller stays until release.
        viewTreeObserver.removeOnPreDrawListener(nearScreenCheck)
    }

    override fun setZIndex(zIndex: Int) {
        zIndexValue = zIndex
    }

    override fun getZIndex(): Int = zIndexValue

    override fun setFixed(fixed: Boolean) {
        fixedValue = fixed
    }

    override fun isFixed(): Boolean = fixedValue

    override fun getAndroidView(): View = this

    override fun addChildView(child: View, index: Int) {
    }

    override fun setColor(color: Int) {
    }

    companion object {
        private const val FADE_DURATION = 300

        /** The image modes' scale types; the crop modes draw the image at its own size, aligned. */
        fun scaleType(mode: Int): ScalingUtils.ScaleType = when (mode) {
            // Modes 0, 3, 4 and any unlisted value fall through to FIT_XY, which stretches the
            // image to the box.
            1 -> ScalingUtils.ScaleType.FIT_CENTER
            2 -> ScalingUtils.ScaleType.CENTER_CROP
            // Modes 5 to 13 each pass AlignedScaleType a pair of fractions between 0 and 1
            // together with HostEngine.scale.
            5 -> AlignedScaleType(0.5f, 0.0f, HostEngine.scale)
            6 -> AlignedScaleType(0.5f, 1.0f, HostEngine.scale)
            7 -> AlignedScaleType(0.5f, 0.5f, HostEngine.scale)
            8 -> AlignedScaleType(0.0f, 0.5f, HostEngine.scale)
            9 -> AlignedScaleType(1.0f, 0.5f, HostEngine.scale)
            10 -> AlignedScaleType(0.0f, 0.0f, HostEngine.scale)
            11 -> AlignedScaleType(1.0f, 0.0f, HostEngine.scale)
            12 -> AlignedScaleType(0.0f, 1.0f, HostEngine.scale)
            13 -> AlignedScaleType(1.0f, 1.0f, HostEngine.scale)
            else -> ScalingUtils.ScaleType.FIT_XY
        }
    }
}
