package io.dcloud.uniappxv;

import android.view.ViewGroup;

public final class PositionLayoutParams extends ViewGroup.LayoutParams {
	public boolean fixed;

	public int offsetY;
	public int offsetX;

	/**
	 * The offsets come first; width and height are the last two arguments.
	 */
	public PositionLayoutParams(int i, int i2, int i3, int i4) {
		super(i3, i4);
		this.offsetX = i;
		this.offsetY = i2;
	}
}
