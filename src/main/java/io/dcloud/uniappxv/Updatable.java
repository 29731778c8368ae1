/*
 * Declares an empty marker interface with no methods.
 */
package io.dcloud.uniappxv;

public interface Updatable {}
