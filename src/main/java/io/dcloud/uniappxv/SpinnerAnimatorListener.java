/*
 * Keeps the cycle bookkeeping of one Spinner ring while its animator repeats. At each repeat it
 * snaps the ring to the end of the cycle, stores the resulting trims and rotation as the next
 * cycle's start values, and moves to the next color. Start resets the host's rotation count.
 */
package io.dcloud.uniappxv;

import android.animation.Animator;

public final class SpinnerAnimatorListener implements Animator.AnimatorListener {
    public final Spinner host;
    public final RingState ring;

    public SpinnerAnimatorListener(Spinner host, RingState ring) {
        this.host = host;
        this.ring = ring;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        host.rotationCount = 0.0f;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        // A progress of 1.0 settles the ring at its end-of-cycle state before those values are
        // copied as the new starting values.
        host.applyTransformation(1.0f, ring, true);
        ring.startingStartTrim = ring.startTrim;
        ring.startingEndTrim = ring.endTrim;
        ring.startingRotation = ring.rotation;
        // The index wraps around: with 3 colors, index 2 goes back to 0.
        ring.colorIndex = (ring.colorIndex + 1) % ring.colors.length;
        ring.currentColor = ring.colors[ring.colorIndex];
        // A finishing host is cleared and the animator restarts with a 1332 ms duration and no
        // arrow. This repeat is not counted in rotationCount.
        if (host.finishing) {
            host.finishing = false;
            animator.cancel();
            animator.setDuration(1332L);
            animator.start();
            ring.showArrow = false;
            return;
        }
        host.rotationCount += 1.0f;
    }
}
