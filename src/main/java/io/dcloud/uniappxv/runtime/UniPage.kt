package io.dcloud.uniappxv.runtime

/**
 * A page of a running app, as scripts and extensions see it.
 */
interface UniPage
