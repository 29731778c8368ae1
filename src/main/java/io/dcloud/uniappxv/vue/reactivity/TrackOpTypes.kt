package io.dcloud.uniappxv.vue.reactivity

/** The kind of read that track records. */
enum class TrackOpTypes {
    /**
     * The only kind. track takes it but keeps no record of it.
     */
    GET
}
