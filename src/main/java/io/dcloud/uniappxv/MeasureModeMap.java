package io.dcloud.uniappxv;

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode;

public abstract class MeasureModeMap {
	public static final int[] $SwitchMap$io$dcloud$uniappxv$bridge$UniNativeMeasureMode;

	static {
		// Maps enum ordinals to switch cases: Exactly to 1, AtMost to 2, and any other constant to
		// 0.
		int[] is = new int[UniNativeMeasureMode.values().length];
		try {
			is[UniNativeMeasureMode.Exactly.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			is[UniNativeMeasureMode.AtMost.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$io$dcloud$uniappxv$bridge$UniNativeMeasureMode = is;
	}
}
