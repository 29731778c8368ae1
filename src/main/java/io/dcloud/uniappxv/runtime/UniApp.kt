package io.dcloud.uniappxv.runtime

/**
 * A running app, as scripts and extensions see it.
 */
interface UniApp
