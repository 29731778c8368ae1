/*
 * Adapts an Android Animation.AnimationListener to an AnimationCallbacks target. Animation start
 * and end are passed on as onStart and onEnd, and repeats are dropped.
 */
package io.dcloud.uniappxv;

import android.view.animation.Animation;

public final class AnimationCallbackAdapter implements Animation.AnimationListener {
    public final AnimationCallbacks target;

    public AnimationCallbackAdapter(AnimationCallbacks target) {
        this.target = target;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
        this.target.onEnd();
    }

    /**
     * Repeats are not passed on, so the target only hears about start and end.
     */
    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
        this.target.onStart();
    }
}
