package io.dcloud.uniappxv.shareddata

/** Data of a compiled template that its render code reads: a page's, a component's, a v-for list's. */
interface UniSharedData
