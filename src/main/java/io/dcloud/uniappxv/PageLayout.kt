/*
 * Serves as the root `ConstraintLayout` of a page, in one of two shapes. In DOM mode it builds a
 * `BodyView`, a `TouchDispatcher` and, unless the page style asks for custom navigation, a
 * `NavigationBar`. In TAB_BAR mode it has no body and `setShellContent` fills it with a single
 * view. Touch events pass through the dispatcher before reaching children. Window attach and
 * visibility changes drive an `AttachStateTracker`.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.roundToInt

class PageLayout(application: Application, val page: Page, val mode: PageMode) :
    ConstraintLayout(application), UniNativeHook {
    
    /**
     * Gates `attachStateTracker.attach()` both on window attach and on becoming visible.
     */
    var shouldShowOnAttach: Boolean = false
    private var shellContentView: View? = null
    var hideStatusBar: Boolean = false
    /**
     * Null outside DOM mode; the `bodyView` getter throws in that case, so check `hasDomBody`
     * first.
     */
    internal val bodyViewOrNull: BodyView? = if (mode == PageMode.DOM) {
        BodyView(application, page)
    } else {
        null
    }
    private val attachStateTracker = AttachStateTracker(this)
    private val touchInterceptor: TouchDispatcher? = if (mode == PageMode.DOM) TouchDispatcher(page) else null
    internal var navigationBar: NavigationBar? = null

    init {
        if (mode == PageMode.DOM) {
            // The generated id is what `bodyViewId` exposes.
            bodyView.id = generateViewId()
            addView(bodyView)

            val pageStyle = page.pageStyleMap
            val shouldUseCustomNavigation = pageStyle["navigationStyle"] == "custom"
            val navigationContainer = if (shouldUseCustomNavigation) {
                navigationBar = null
                null
            } else {
                // The bar is styled from the page style map and wired to a back-click listener on
                // this layout.
                navigationBar ?: NavigationBar(context).also {
                    navigationBar = it
                    it.applyStyle(pageStyle, null)
                    it.setOnBackClickListener(BackClickListener(this))
                }
            }
            navigationContainer?.let {
                it.id = generateViewId()
                // Full width; height is `TOP_NAVIGATION_BAR_HEIGHT` converted to pixels and
                // rounded.
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, ValueHelper.value2px(HostEngine.TOP_NAVIGATION_BAR_HEIGHT).roundToInt()))
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val dispatcher = touchInterceptor ?: return super.dispatchTouchEvent(event)
        // Blocked state is sampled before the dispatcher sees the event, so an event that ends a
        // block is still swallowed.
        val blockedBeforeDispatch = dispatcher.touchTarget != null && dispatcher.isClickBlocked
        dispatcher.onTouchEvent(event)

        // While clicks are blocked for an active touch target, children never receive the event.
        if (blockedBeforeDispatch || (dispatcher.touchTarget != null && dispatcher.isClickBlocked)) {
            return true
        }

        val handled = super.dispatchTouchEvent(event)
        // Claiming ACTION_DOWN whenever the dispatcher has a target keeps the rest of the gesture
        // coming to this layout even if no child handled the down.
        return if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            handled || dispatcher.touchTarget != null
        } else {
            handled
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (shouldShowOnAttach) attachStateTracker.attach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachStateTracker.detach()
    }

    override fun dispatchWindowVisibilityChanged(visibility: Int) {
        super.dispatchWindowVisibilityChanged(visibility)
        // Only GONE detaches; INVISIBLE leaves the tracker as it is.
        if (visibility == View.GONE) {
            attachStateTracker.detach()
        } else if (visibility == View.VISIBLE && shouldShowOnAttach) {
            attachStateTracker.attach()
        }
    }

    val bodyView: BodyView
        get() = bodyViewOrNull ?: error("TabBar shell page has no bodyView")

    val bodyViewId: Int
        get() = bodyView.id

    val hasDomBody: Boolean
        get() = bodyViewOrNull != null

    val navigationBarId: Int?
        get() = navigationBar?.id

    internal val shellContentViewId: Int?
        get() = shellContentView?.id

    fun setShellContent(content: View) {
        // DOM pages keep their body and navigation bar, so replacing the root content is refused.
        if (mode != PageMode.TAB_BAR) {
            throw IllegalStateException("Only shell pages can replace the page root content")
        }
        // Any previous shell content is dropped; the new view is detached from its old parent,
        // since adding a view that still has a parent would throw.
        removeAllViews()
        (content.parent as? ViewGroup)?.removeView(content)
        // Ensures `shellContentViewId` is a real id.
        if (content.id == View.NO_ID) {
            content.id = generateViewId()
        }
        shellContentView = content
        // Zero-size dimensions plus constraints to all four parent edges make the content fill the
        // layout.
        addView(
            content,
            LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT).apply {
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                bottomToBottom = LayoutParams.PARENT_ID
            }
        )
    }
}
