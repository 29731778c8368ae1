/*
 * Layout params that hold a width and height, an x/y offset and a fixed flag, which starts false.
 */
package io.dcloud.uniappxv;

import android.view.ViewGroup;

public final class PositionLayoutParams extends ViewGroup.LayoutParams {
	public boolean fixed;

	public int offsetY;
	public int offsetX;

	public PositionLayoutParams(int offsetX, int offsetY, int width, int height) {
		super(width, height);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
