/*
 * Immutable pair of a view and a boolean flag.
 */
package io.dcloud.uniappxv;

import android.view.View;

public final class ViewFlagPair {
	public final View view;
	public final boolean flag;

	public ViewFlagPair(View view, boolean flag) {
		this.view = view;
		this.flag = flag;
	}
}
