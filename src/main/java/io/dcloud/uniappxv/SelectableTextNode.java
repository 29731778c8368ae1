/*
 * Text node contract that adds a user-select switch, a vertical-align string and a setter for the
 * native text Layout.
 */
package io.dcloud.uniappxv;

import android.text.Layout;

public interface SelectableTextNode extends TextNode {
	boolean getUserSelectEnabled();

	String getVerticalAlignValue();

	void setNativeLayout(Layout layout);

	void setUserSelect(boolean userSelect);

	void setVerticalAlign(String verticalAlign);
}
