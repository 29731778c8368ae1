package io.dcloud.uniappxv

/**
 * Animation resources of the page transitions. A type (AnimationHelper codes 1..18) names a motion:
 * pop, slide from top, bottom, left or right, fade, zoom, zoom with fade; "auto" (18) slides from
 * the right and "none" (17) has none. Opening (phase 1) moves the new page in while the old one
 * holds; closing (phase 2) moves the closing page out while the one below holds. Each motion lasts
 * 50, 150 or 300 ms; a duration of 0 gives no animation.
 */
object TransitionAnimations {
    /** Per motion: the in-animations, then the out-animations, for 50, 150 and 300 ms. */
    private val motions = arrayOf(
        intArrayOf(R.anim.uni_pop_in_50, R.anim.uni_pop_in_150, R.anim.uni_pop_in_300) to
            intArrayOf(R.anim.uni_pop_out_50, R.anim.uni_pop_out_150, R.anim.uni_pop_out_300),
        intArrayOf(R.anim.uni_top_in_50, R.anim.uni_top_in_150, R.anim.uni_top_in_300) to
            intArrayOf(R.anim.uni_top_out_50, R.anim.uni_top_out_150, R.anim.uni_top_out_300),
        intArrayOf(R.anim.uni_bottom_in_50, R.anim.uni_bottom_in_150, R.anim.uni_bottom_in_300) to
            intArrayOf(R.anim.uni_bottom_out_50, R.anim.uni_bottom_out_150, R.anim.uni_bottom_out_300),
        intArrayOf(R.anim.uni_left_in_50, R.anim.uni_left_in_150, R.anim.uni_left_in_300) to
            intArrayOf(R.anim.uni_left_out_50, R.anim.uni_left_out_150, R.anim.uni_left_out_300),
        intArrayOf(R.anim.uni_right_in_50, R.anim.uni_right_in_150, R.anim.uni_right_in_300) to
            intArrayOf(R.anim.uni_right_out_50, R.anim.uni_right_out_150, R.anim.uni_right_out_300),
        intArrayOf(R.anim.uni_fade_in_50, R.anim.uni_fade_in_150, R.anim.uni_fade_in_300) to
            intArrayOf(R.anim.uni_fade_out_50, R.anim.uni_fade_out_150, R.anim.uni_fade_out_300),
        intArrayOf(R.anim.uni_zoom_in_50, R.anim.uni_zoom_in_150, R.anim.uni_zoom_in_300) to
            intArrayOf(R.anim.uni_zoom_out_50, R.anim.uni_zoom_out_150, R.anim.uni_zoom_out_300),
        intArrayOf(R.anim.uni_zoom_fade_in_50, R.anim.uni_zoom_fade_in_150, R.anim.uni_zoom_fade_in_300) to
            intArrayOf(R.anim.uni_zoom_fade_out_50, R.anim.uni_zoom_fade_out_150, R.anim.uni_zoom_fade_out_300),
    )
    /**
     * The page that holds keeps still for as long as the other one moves.
     */
    private val hold = intArrayOf(R.anim.uni_hold_50, R.anim.uni_hold_150, R.anim.uni_hold_300)

    /** 0 pop (1, 2), 1 top (3, 4), 2 bottom (5, 6), 3 left (7, 8), 4 right (9, 10, 18), 5 fade (11, 12), 6 zoom (13, 14), 7 zoom-fade (15, 16). */
    private fun motion(type: Int): Int? = when (type) {
        in 1..16 -> (type - 1) / 2
        // "auto" uses the right slide. 17 ("none") falls to null, which means no animation.
        18 -> 4
        else -> null
    }

    /**
     * Any other duration, 0 included, gives null, so the callers return 0 (no animation).
     */
    private fun durationIndex(durationMs: Int): Int? = when (durationMs) {
        50 -> 0
        150 -> 1
        300 -> 2
        else -> null
    }

    /** The animation of the page that comes to the front. */
    fun enterAnimation(phase: Int, type: Int, durationMs: Int): Int {
        // For example, type 9 at 150 ms in phase 1 gives uni_right_in_150 here and uni_hold_150
        // for the exit.
        val d = durationIndex(durationMs) ?: return 0
        val m = motion(type) ?: return 0
        // In every phase but 1, the page coming to the front is the one below, and it holds.
        return if (phase == 1) motions[m].first[d] else hold[d]
    }

    /** The animation of the page that leaves the front. */
    fun exitAnimation(phase: Int, type: Int, durationMs: Int): Int {
        val d = durationIndex(durationMs) ?: return 0
        val m = motion(type) ?: return 0
        // In every phase but 1, the closing page leaves with the out-animation of its motion.
        return if (phase == 1) hold[d] else motions[m].second[d]
    }
}
