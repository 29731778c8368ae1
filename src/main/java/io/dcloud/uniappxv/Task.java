/*
 * Callback interface for a single unit of work that takes no arguments and returns nothing.
 */
package io.dcloud.uniappxv;

public interface Task {
	void run();
}
