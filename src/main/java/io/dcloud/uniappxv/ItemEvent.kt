package io.dcloud.uniappxv

/** An event about one item of a list. */
interface ItemEvent
