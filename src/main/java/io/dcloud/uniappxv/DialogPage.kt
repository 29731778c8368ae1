package io.dcloud.uniappxv

import android.view.ViewGroup
import android.view.animation.AnimationUtils
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map

/**
 * A dialog page: shown over its owner page inside the owner's activity, not in an activity of its
 * own. Its show and close run on PageStack's dialog queue.
 */
class DialogPage(
    app: AppInstance,
    pageId: Int,
    pageUrl: String?,
    parentPage: UniPage?,
    pageStyleMap: Map<String, Any?>
) : Page(app, pageId, pageUrl, 2, parentPage, pageStyleMap) {
    /** The owner page. */
    val page: Page?
        get() = parentPage as? Page

    /**
     * Lays the dialog over the owner's content with the open transition; then onFinish, and
     * onHide, which lets the dialog queue go on.
     */
    fun show(args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?, onHide: () -> Unit) {
        val activity = page?.pageActivity
        // With no owner activity the dialog is never shown, but both callbacks still run so the
        // dialog queue does not stall.
        if (activity == null) {
            onFinish?.invoke()
            onHide()
            return
        }
        attachActivity(activity)
        val duration = animationDuration(args)
        // Added invisible so it does not appear before the transition begins. addContentView
        // throws if the view still has a parent, so any earlier parent gives it up first.
        contentView.visibility = android.view.View.INVISIBLE
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        activity.addContentView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val shown = ViewShowAction(contentView) {
            dispatchShowEvent()
            onFinish?.invoke()
            onHide()
        }
        val anim = TransitionAnimations.enterAnimation(1, transition, duration)
        // 0 means no animation: the start and end steps run at once, in that order.
        if (anim == 0) {
            shown.onStart()
            shown.onEnd()
        } else {
            contentView.startAnimation(AnimationUtils.loadAnimation(activity, anim).apply {
                setAnimationListener(AnimationCallbackAdapter(shown))
            })
        }
    }

    /** Takes the dialog off its owner with the close transition; then onDone and onHide. */
    fun dismiss(args: Map<String, Any?>?, transition: Int, onDone: () -> Unit, onHide: () -> Unit) {
        // Removes the view before the callbacks; onHide runs last, so the queue moves on only once
        // the dialog is gone.
        val finish = {
            (contentView.parent as? ViewGroup)?.removeView(contentView)
            onDone()
            onHide()
        }
        val activity = pageActivity
        val anim = TransitionAnimations.exitAnimation(2, transition, animationDuration(args))
        // With no activity, no exit animation, or a view already detached, everything finishes at
        // once, so onDone and onHide always run.
        if (activity == null || anim == 0 || contentView.parent == null) {
            finish()
            return
        }
        contentView.startAnimation(AnimationUtils.loadAnimation(activity, anim).apply {
            setAnimationListener(AnimationCallbackAdapter(object : AnimationCallbacks {
                override fun onStart() {}
                override fun onEnd() { finish() }
            }))
        })
    }

    /** animationDuration snapped to 0, 50, 150 or 300 ms, as for pages. */
    private fun animationDuration(args: Map<String, Any?>?): Int {
        // A missing or unreadable value counts as 300.
        val duration = io.dcloud.uniappxv.utils.ValueHelper.getLong(args?.get("animationDuration"), 300)
        return when {
            // For example, 80 gives 50, 200 gives 150 and 226 gives 300; 0 or a negative value
            // means no animation.
            duration <= 0L -> 0
            duration <= 100L -> 50
            duration <= 225L -> 150
            else -> 300
        }
    }
}
