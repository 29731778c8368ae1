package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

/**
 * A v-for list as the script gives it: its items and, against the list before, the items to
 * mount, the kept items with their old index, and the old items to unmount.
 */
class UniSharedDataVFor(
    val data: List<Any?>,
    val mount: Array<UniSharedDataVForMount> = arrayOf(),
    val update: Array<UniSharedDataVForUpdate> = arrayOf(),
    val unmount: Array<UniSharedDataVForUnmount> = arrayOf()
) : UniSharedData {
    /** Records the read of the list by the running effect. */
    fun getDirty(r: VueReactivity) {
        // Only the key "data" is tracked. A trigger on this list with that key reruns the reader.
        r.track(this, TrackOpTypes.GET, "data")
    }
}

class UniSharedDataVForMount(val index: Int)

/**
 * index is in the new list, and oldIndex is in the list before.
 */
class UniSharedDataVForUpdate(val index: Int, val oldIndex: Int)

class UniSharedDataVForUnmount(val index: Int, val doRemove: Boolean?)
