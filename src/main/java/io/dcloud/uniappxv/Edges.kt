package io.dcloud.uniappxv

/**
 * Declaration order gives the ordinals 0 to 3: LEFT, TOP, RIGHT, BOTTOM.
 */
enum class Edge { LEFT, TOP, RIGHT, BOTTOM }

/** ALL stands for the four corners at once. */
enum class Corner { ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
