package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * The header over a scroll-view's content that a pull reveals, of the scroll-view scrollView.
 * Its height is how far a pull must go to refresh. style is its RefreshComponent kind (0 plain).
 */
abstract class RefreshBaseView(context: Context, val scrollView: UniNativeScrollViewImpl, val style: Int) :
    FrameLayout(context), RefreshComponent {
    /**
     * Set by bindKernel when a RefreshLayout takes this as its header, and null until then.
     */
    protected var kernel: RefreshLayout? = null

    /** Its background colour, 0 for none. */
    var primaryColor: Int = 0
        set(value) {
            field = value
            setBackgroundColor(value)
        }

    override fun bindKernel(kernel: RefreshLayout) {
        this.kernel = kernel
    }

    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.translate

    /**
     * This is the laid-out height, so a header that has not been laid out yet reports 0.
     */
    override fun getTriggerOffset(): Int = height

    override fun onMoved(inOverScrollMode: Boolean, percent: Float, offset: Int, height: Int, maxHeight: Int) {
    }

    /** Ms to wait before the header closes once the refresh is over. */
    override fun onFinish(layout: RefreshLayout): Int = 0
}

/** A built-in header: a ring of ringColor that follows the pull and turns while refreshing. */
open class ClassicRefreshView(context: Context, scrollView: UniNativeScrollViewImpl) : RefreshBaseView(context, scrollView, 0) {
    protected val spinner = Spinner()
    private val ringSize = ValueHelper.value2px(28).toInt()

    init {
        setWillNotDraw(false)
    }

    fun setRingColor(color: Int) {
        spinner.setColor(color)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // As tall as the pull that refreshes, at least room for the ring.
        val threshold = kernel?.thresholdPx?.toInt() ?: 0
        // With thresholdPx 120 and ringSize 84, the header is maxOf(120, 168) = 168 tall. With no
        // kernel, only the ring's room counts.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxOf(threshold, ringSize * 2))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Centres the ring. A width of 300 and a ring of 84 give a left of 108.
        val l = (width - ringSize) / 2
        val t = (height - ringSize) / 2
        spinner.setBounds(l, t, l + ringSize, t + ringSize)
    }

    override fun onMoved(inOverScrollMode: Boolean, percent: Float, offset: Int, height: Int, maxHeight: Int) {
        // While refreshing, the ring keeps turning instead of following the pull.
        if (kernel?.isRefreshing != true) spinner.setProgress(percent)
        invalidate()
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        spinner.draw(canvas)
        // Asks for another frame while the spinner runs, so it keeps turning until stop().
        if (spinner.isRunning) postInvalidateOnAnimation()
    }

    /** The ring turns while the layout refreshes. */
    fun setSpinning(spinning: Boolean) {
        if (spinning) spinner.start() else spinner.stop()
        invalidate()
    }

    override fun onFinish(layout: RefreshLayout): Int {
        setSpinning(false)
        return 0
    }
}

/** A built-in header for android-overscroll: the ring in a disc of the background colour. */
class OverscrollRefreshView(context: Context, scrollView: UniNativeScrollViewImpl) : ClassicRefreshView(context, scrollView) {
    private val disc = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }

    override fun onDraw(canvas: android.graphics.Canvas) {
        val b = spinner.bounds
        // The disc's radius is three quarters of the ring's width, so an 84 px ring sits in a disc
        // 126 px across.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() * 0.75f, disc)
        super.onDraw(canvas)
    }
}

/** The header made of a scroll-view's slot="refresher" child, whose view it holds. */
class RefresherView(view: View, val refresher: UniNativeBaseView?, scrollView: UniNativeScrollViewImpl, enabled: Boolean) :
    RefreshBaseView(view.context, scrollView, 2) {
    init {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        addView(view)
        isEnabled = enabled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // As large as the child's layout gives it.
        val child = getChildAt(0)
        // Uses the larger of the child's measured and laid-out heights, or 0 when there is no
        // child.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), child?.let { maxOf(it.measuredHeight, it.height) } ?: 0)
    }

    /**
     * Overriding without calling super keeps FrameLayout from repositioning the child.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The child keeps the frame its layout gave it.
    }

    /**
     * A pull must reach the child's height, or this view's own height when there is no child.
     */
    override fun getTriggerOffset(): Int = getChildAt(0)?.height ?: height
}
