/*
 * Lookup table from a UniNativeMeasureMode ordinal to a switch case number: Exactly maps to 1,
 * AtMost to 2, and any other mode to 0.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode;

public abstract class MeasureModeMap {
	public static final int[] CASES;

	static {
		int[] cases = new int[UniNativeMeasureMode.values().length];
		try {
			cases[UniNativeMeasureMode.Exactly.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			cases[UniNativeMeasureMode.AtMost.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		CASES = cases;
	}
}
